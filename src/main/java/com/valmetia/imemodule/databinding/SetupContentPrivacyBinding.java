/*
 * Binds the privacy setup layout, whose root is a LinearLayout and which has no child views
 * referenced here. Both inflate overloads route through bind, which rejects a null root and casts
 * it, so getRoot returns the inflated layout.
 */
package com.valmetia.imemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.valmetia.imemodule.R;

public final class SetupContentPrivacyBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    private SetupContentPrivacyBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SetupContentPrivacyBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SetupContentPrivacyBinding inflate(@NonNull LayoutInflater inflater,
                                                     @Nullable ViewGroup parent,
                                                     boolean attachToParent) {
        // The parent supplies layout params only. Attaching is left to the explicit addView, so
        // one bind path serves both the attached and detached cases.
        View root = inflater.inflate(R.layout.setup_content_privacy, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SetupContentPrivacyBinding bind(@NonNull View rootView) {
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // Any root that is not a LinearLayout fails here with ClassCastException.
        return new SetupContentPrivacyBinding((LinearLayout) rootView);
    }
}
