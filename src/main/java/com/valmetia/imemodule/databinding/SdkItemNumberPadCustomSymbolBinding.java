/*
 * Gives typed access to the views of sdk_item_number_pad_custom_symbol, a LinearLayout holding an
 * ImageView and a TextView. inflate loads the layout and passes it to bind, which looks for the
 * image first and then the text among the root's descendants. The first one absent is named in a
 * NullPointerException. Once bind returns, both children are non-null final fields.
 */
package com.valmetia.imemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valmetia.imemodule.R;

public final class SdkItemNumberPadCustomSymbolBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivNumberPadCustomSymbol;

  @NonNull
  public final TextView tvNumberPadCustomSymbol;

  private SdkItemNumberPadCustomSymbolBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView ivNumberPadCustomSymbol, @NonNull TextView tvNumberPadCustomSymbol) {
    this.rootView = rootView;
    this.ivNumberPadCustomSymbol = ivNumberPadCustomSymbol;
    this.tvNumberPadCustomSymbol = tvNumberPadCustomSymbol;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SdkItemNumberPadCustomSymbolBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent, so the root stays detached and its layout_ attributes are not
    // turned into LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SdkItemNumberPadCustomSymbolBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for LayoutParams; attachToParent true with a null parent throws
    // NullPointerException at addView.
    View root = inflater.inflate(R.layout.sdk_item_number_pad_custom_symbol, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SdkItemNumberPadCustomSymbolBinding bind(@NonNull View rootView) {
    // The first lookup that fails leaves its id in "id" for the error message.
    int id;
    missingId: {
      // The image is checked before the text, so with both missing only
      // iv_number_pad_custom_symbol appears in the message.
      id = R.id.iv_number_pad_custom_symbol;
      ImageView ivNumberPadCustomSymbol = ViewBindings.findChildViewById(rootView, id);
      if (ivNumberPadCustomSymbol == null) {
        break missingId;
      }

      id = R.id.tv_number_pad_custom_symbol;
      TextView tvNumberPadCustomSymbol = ViewBindings.findChildViewById(rootView, id);
      if (tvNumberPadCustomSymbol == null) {
        break missingId;
      }

      // The root is cast only after both children are found; a root that is not a LinearLayout
      // throws ClassCastException.
      return new SdkItemNumberPadCustomSymbolBinding((LinearLayout) rootView, ivNumberPadCustomSymbol,
          tvNumberPadCustomSymbol);
    }
    // Converts id to its resource name, so a missing text view is reported as
    // <package>:id/tv_number_pad_custom_symbol.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
