/*
 * Binds the setup screen's keyboard-switch layout, whose root is a FrameLayout, and exposes its
 * CdnImageView guide child. Both inflate overloads funnel into bind. bind looks the child up by ID
 * and fails fast if it is absent, so a returned binding never holds a null guide view.
 */
package com.valmetia.imemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valmetia.imemodule.R;
import com.valmetia.imemodule.images.CdnImageView;

public final class SetupContentKeyboardSwitchBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final CdnImageView keyboardActivationGuide;

    private SetupContentKeyboardSwitchBinding(@NonNull FrameLayout rootView,
                                              @NonNull CdnImageView keyboardActivationGuide) {
        this.rootView = rootView;
        this.keyboardActivationGuide = keyboardActivationGuide;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SetupContentKeyboardSwitchBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SetupContentKeyboardSwitchBinding inflate(@NonNull LayoutInflater inflater,
                                                            @Nullable ViewGroup parent,
                                                            boolean attachToParent) {
        // Passing the parent while inflating without attaching lets the inflater take layout
        // params from it. Attaching is done separately and only on request. attachToParent true
        // needs a non-null parent.
        View root = inflater.inflate(R.layout.setup_content_keyboard_switch, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SetupContentKeyboardSwitchBinding bind(@NonNull View rootView) {
        int id = R.id.keyboard_activation_guide;
        CdnImageView keyboardActivationGuide = ViewBindings.findChildViewById(rootView, id);
        // A missing child aborts binding with its resource name in the message rather than leaving
        // the public field null.
        if (keyboardActivationGuide == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }
        // The cast requires the given root to be a FrameLayout; any other view type throws
        // ClassCastException.
        return new SetupContentKeyboardSwitchBinding((FrameLayout) rootView, keyboardActivationGuide);
    }
}
