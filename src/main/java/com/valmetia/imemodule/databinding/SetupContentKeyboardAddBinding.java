/*
 * Wraps the keyboard-add setup layout by its LinearLayout root alone. No children are bound, so
 * getRoot is the only accessor. Both inflate overloads lead to bind, which rejects null and casts.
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

public final class SetupContentKeyboardAddBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private SetupContentKeyboardAddBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SetupContentKeyboardAddBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SetupContentKeyboardAddBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to the addView below, so that parent can still provide layout params
    // during inflation.
    View root = inflater.inflate(R.layout.setup_content_keyboard_add, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SetupContentKeyboardAddBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Any root that is not a LinearLayout makes this cast throw ClassCastException.
    return new SetupContentKeyboardAddBinding((LinearLayout) rootView);
  }
}
