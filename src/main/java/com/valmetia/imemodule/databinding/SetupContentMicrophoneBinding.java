/*
 * Binds the microphone setup layout, a FrameLayout with no child views referenced here, so the
 * binding carries only its root. The inflate overloads inflate the layout, attach it to the parent
 * only when asked, and hand the result to bind.
 */
package com.valmetia.imemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.valmetia.imemodule.R;

public final class SetupContentMicrophoneBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    private SetupContentMicrophoneBinding(@NonNull FrameLayout rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SetupContentMicrophoneBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SetupContentMicrophoneBinding inflate(@NonNull LayoutInflater inflater,
                                                        @Nullable ViewGroup parent,
                                                        boolean attachToParent) {
        // The parent only supplies layout params here. Attaching happens just below and needs a
        // non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.setup_content_microphone, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SetupContentMicrophoneBinding bind(@NonNull View rootView) {
        // Without this check a null root would pass the cast and be stored as the binding's root.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        return new SetupContentMicrophoneBinding((FrameLayout) rootView);
    }
}
