/*
 * Binds the holder layout that the keyboard container uses on both its left and right sides. It is
 * a LinearLayout root with nine children found by id: three ImageViews, three LinearLayouts and
 * three TextViews, named in keyboard-height, one-hand-none and one-hand-switch sets. inflate
 * builds a standalone copy, while the container instead calls bind on views it has already found.
 * bind checks the children in a fixed order and throws, naming the first one missing, so a holder
 * object exists only once all nine are present.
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

public final class SdkSkbHolderLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The ImageView, LinearLayout and TextView fields come in matching sets of three by name. All
   * nine are non-null once construction succeeds.
   */
  @NonNull
  public final ImageView ivHolderKeyboardHeight;

  @NonNull
  public final ImageView ivHolderOneHandNone;

  @NonNull
  public final ImageView ivHolderOneHandSwitch;

  @NonNull
  public final LinearLayout llHolderKeyboardHeight;

  @NonNull
  public final LinearLayout llHolderOneHandNone;

  @NonNull
  public final LinearLayout llHolderOneHandSwitch;

  @NonNull
  public final TextView tvHolderKeyboardHeight;

  @NonNull
  public final TextView tvHolderOneHandNone;

  @NonNull
  public final TextView tvHolderOneHandSwitch;

  private SdkSkbHolderLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView ivHolderKeyboardHeight, @NonNull ImageView ivHolderOneHandNone,
      @NonNull ImageView ivHolderOneHandSwitch, @NonNull LinearLayout llHolderKeyboardHeight,
      @NonNull LinearLayout llHolderOneHandNone, @NonNull LinearLayout llHolderOneHandSwitch,
      @NonNull TextView tvHolderKeyboardHeight, @NonNull TextView tvHolderOneHandNone,
      @NonNull TextView tvHolderOneHandSwitch) {
    this.rootView = rootView;
    this.ivHolderKeyboardHeight = ivHolderKeyboardHeight;
    this.ivHolderOneHandNone = ivHolderOneHandNone;
    this.ivHolderOneHandSwitch = ivHolderOneHandSwitch;
    this.llHolderKeyboardHeight = llHolderKeyboardHeight;
    this.llHolderOneHandNone = llHolderOneHandNone;
    this.llHolderOneHandSwitch = llHolderOneHandSwitch;
    this.tvHolderKeyboardHeight = tvHolderKeyboardHeight;
    this.tvHolderOneHandNone = tvHolderOneHandNone;
    this.tvHolderOneHandSwitch = tvHolderOneHandSwitch;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SdkSkbHolderLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SdkSkbHolderLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated against parent for layout params only; addView below attaches it only when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.sdk_skb_holder_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SdkSkbHolderLayoutBinding bind(@NonNull View rootView) {
    int id;
    // The block runs nine lookups in field declaration order: the three ImageViews, then the three
    // LinearLayouts, then the three TextViews. The first null stores its id and breaks out,
    // skipping the rest and the constructor. Example: with ll_holder_one_hand_none and
    // tv_holder_one_hand_switch both missing, the fifth lookup fails first and only
    // ll_holder_one_hand_none is reported.
    missingId: {
      ImageView ivHolderKeyboardHeight = ViewBindings.findChildViewById(rootView, R.id.iv_holder_keyboard_height);
      if (ivHolderKeyboardHeight == null) {
        id = R.id.iv_holder_keyboard_height;
        break missingId;
      }

      ImageView ivHolderOneHandNone = ViewBindings.findChildViewById(rootView, R.id.iv_holder_one_hand_none);
      if (ivHolderOneHandNone == null) {
        id = R.id.iv_holder_one_hand_none;
        break missingId;
      }

      ImageView ivHolderOneHandSwitch = ViewBindings.findChildViewById(rootView, R.id.iv_holder_one_hand_switch);
      if (ivHolderOneHandSwitch == null) {
        id = R.id.iv_holder_one_hand_switch;
        break missingId;
      }

      LinearLayout llHolderKeyboardHeight = ViewBindings.findChildViewById(rootView, R.id.ll_holder_keyboard_height);
      if (llHolderKeyboardHeight == null) {
        id = R.id.ll_holder_keyboard_height;
        break missingId;
      }

      LinearLayout llHolderOneHandNone = ViewBindings.findChildViewById(rootView, R.id.ll_holder_one_hand_none);
      if (llHolderOneHandNone == null) {
        id = R.id.ll_holder_one_hand_none;
        break missingId;
      }

      LinearLayout llHolderOneHandSwitch = ViewBindings.findChildViewById(rootView, R.id.ll_holder_one_hand_switch);
      if (llHolderOneHandSwitch == null) {
        id = R.id.ll_holder_one_hand_switch;
        break missingId;
      }

      TextView tvHolderKeyboardHeight = ViewBindings.findChildViewById(rootView, R.id.tv_holder_keyboard_height);
      if (tvHolderKeyboardHeight == null) {
        id = R.id.tv_holder_keyboard_height;
        break missingId;
      }

      TextView tvHolderOneHandNone = ViewBindings.findChildViewById(rootView, R.id.tv_holder_one_hand_none);
      if (tvHolderOneHandNone == null) {
        id = R.id.tv_holder_one_hand_none;
        break missingId;
      }

      TextView tvHolderOneHandSwitch = ViewBindings.findChildViewById(rootView, R.id.tv_holder_one_hand_switch);
      if (tvHolderOneHandSwitch == null) {
        id = R.id.tv_holder_one_hand_switch;
        break missingId;
      }

      // Reached only after every lookup found a view. The root cast throws ClassCastException if
      // the bound root is not a LinearLayout, and that applies equally when the container binds
      // its left and right holders.
      return new SdkSkbHolderLayoutBinding((LinearLayout) rootView, ivHolderKeyboardHeight,
          ivHolderOneHandNone, ivHolderOneHandSwitch, llHolderKeyboardHeight, llHolderOneHandNone,
          llHolderOneHandSwitch, tvHolderKeyboardHeight, tvHolderOneHandNone, tvHolderOneHandSwitch);
    }
    // Converts the failing numeric id into its resource name so the NullPointerException text says
    // which view the layout lacks. When the container calls this bind, the exception passes up
    // through the container's own bind.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
