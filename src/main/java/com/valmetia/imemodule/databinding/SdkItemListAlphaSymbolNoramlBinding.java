/*
 * Gives typed access to sdk_item_list_alpha_symbol_noraml, a layout that is a single
 * AutoScaleTextView. bind casts the root once and uses it as both rootView and text1. So the
 * binding does no child search, and it fails only when the root is null or of another type.
 */
package com.valmetia.imemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.valmetia.imemodule.R;
import com.valmetia.imemodule.view.popup.AutoScaleTextView;

public final class SdkItemListAlphaSymbolNoramlBinding implements ViewBinding {
  @NonNull
  private final AutoScaleTextView rootView;

  /**
   * Same object as getRoot(), so setting text through either reference changes the one view.
   */
  @NonNull
  public final AutoScaleTextView text1;

  private SdkItemListAlphaSymbolNoramlBinding(@NonNull AutoScaleTextView rootView,
      @NonNull AutoScaleTextView text1) {
    this.rootView = rootView;
    this.text1 = text1;
  }

  @Override
  @NonNull
  public AutoScaleTextView getRoot() {
    return rootView;
  }

  @NonNull
  public static SdkItemListAlphaSymbolNoramlBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SdkItemListAlphaSymbolNoramlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the view joins parent only through the explicit addView below.
    View root = inflater.inflate(R.layout.sdk_item_list_alpha_symbol_noraml, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SdkItemListAlphaSymbolNoramlBinding bind(@NonNull View rootView) {
    // An explicit null check, because no lookup runs that could report a missing id; the message
    // is just "rootView".
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the root is not an AutoScaleTextView.
    AutoScaleTextView text1 = (AutoScaleTextView) rootView;

    return new SdkItemListAlphaSymbolNoramlBinding((AutoScaleTextView) rootView, text1);
  }
}
