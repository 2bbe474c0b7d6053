/*
 * Binds the keyboard container layout, a RelativeLayout root holding a CandidatesBar, an
 * ImageView, a LinearLayout, a RelativeLayout, two nested holder layouts and an InputViewParent.
 * Callers inflate it or pass an existing root to bind. bind looks up each child in a fixed order
 * and stops at the first one missing. The two holder views are wrapped by
 * SdkSkbHolderLayoutBinding.bind, so their inner children are checked here too. The finished
 * binding exposes those nested bindings rather than bare views.
 */
package com.valmetia.imemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valmetia.imemodule.R;
import com.valmetia.imemodule.keyboard.container.InputViewParent;
import com.valmetia.imemodule.view.CandidatesBar;

public final class SdkSkbContainerBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CandidatesBar candidatesBar;

  /**
   * inputView is not a separate child: bind sets it to the root itself, so it and getRoot return
   * the same RelativeLayout.
   */
  @NonNull
  public final RelativeLayout inputView;

  @NonNull
  public final ImageView ivFloatKeyboardHandle;

  @NonNull
  public final LinearLayout ivKeyboardHolder;

  @NonNull
  public final RelativeLayout llInputKeyboardContainer;

  /**
   * Left and right hold full nested bindings, not views, so callers reach the holder children
   * through these objects.
   */
  @NonNull
  public final SdkSkbHolderLayoutBinding llSkbHolderLayoutLeft;

  @NonNull
  public final SdkSkbHolderLayoutBinding llSkbHolderLayoutRight;

  @NonNull
  public final InputViewParent skbInputKeyboardView;

  private SdkSkbContainerBinding(@NonNull RelativeLayout rootView,
      @NonNull CandidatesBar candidatesBar, @NonNull RelativeLayout inputView,
      @NonNull ImageView ivFloatKeyboardHandle, @NonNull LinearLayout ivKeyboardHolder,
      @NonNull RelativeLayout llInputKeyboardContainer,
      @NonNull SdkSkbHolderLayoutBinding llSkbHolderLayoutLeft,
      @NonNull SdkSkbHolderLayoutBinding llSkbHolderLayoutRight,
      @NonNull InputViewParent skbInputKeyboardView) {
    this.rootView = rootView;
    this.candidatesBar = candidatesBar;
    this.inputView = inputView;
    this.ivFloatKeyboardHandle = ivFloatKeyboardHandle;
    this.ivKeyboardHolder = ivKeyboardHolder;
    this.llInputKeyboardContainer = llInputKeyboardContainer;
    this.llSkbHolderLayoutLeft = llSkbHolderLayoutLeft;
    this.llSkbHolderLayoutRight = llSkbHolderLayoutRight;
    this.skbInputKeyboardView = skbInputKeyboardView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SdkSkbContainerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SdkSkbContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attaching happens below when requested.
    View root = inflater.inflate(R.layout.sdk_skb_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SdkSkbContainerBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run top to bottom, and the first null records its id and breaks to the throw, so
    // later children are never searched. Example: if candidates_bar is absent, the message names
    // candidates_bar even when other ids are absent too.
    missingId: {
      CandidatesBar candidatesBar = ViewBindings.findChildViewById(rootView, R.id.candidates_bar);
      if (candidatesBar == null) {
        id = R.id.candidates_bar;
        break missingId;
      }

      // Taken from the root by a cast rather than looked up, so it never fails on an id. A root
      // that is not a RelativeLayout throws ClassCastException here.
      RelativeLayout inputView = (RelativeLayout) rootView;

      ImageView ivFloatKeyboardHandle = ViewBindings.findChildViewById(rootView, R.id.iv_float_keyboard_handle);
      if (ivFloatKeyboardHandle == null) {
        id = R.id.iv_float_keyboard_handle;
        break missingId;
      }

      LinearLayout ivKeyboardHolder = ViewBindings.findChildViewById(rootView, R.id.iv_keyboard_holder);
      if (ivKeyboardHolder == null) {
        id = R.id.iv_keyboard_holder;
        break missingId;
      }

      RelativeLayout llInputKeyboardContainer = ViewBindings.findChildViewById(rootView, R.id.ll_input_keyboard_container);
      if (llInputKeyboardContainer == null) {
        id = R.id.ll_input_keyboard_container;
        break missingId;
      }

      View llSkbHolderLayoutLeft = ViewBindings.findChildViewById(rootView, R.id.ll_skb_holder_layout_left);
      if (llSkbHolderLayoutLeft == null) {
        id = R.id.ll_skb_holder_layout_left;
        break missingId;
      }
      // Binding the nested layout right away checks its nine children. If one is missing, that
      // inner bind throws with the inner id before the right-side holder is even looked up.
      SdkSkbHolderLayoutBinding binding_llSkbHolderLayoutLeft = SdkSkbHolderLayoutBinding.bind(llSkbHolderLayoutLeft);

      View llSkbHolderLayoutRight = ViewBindings.findChildViewById(rootView, R.id.ll_skb_holder_layout_right);
      if (llSkbHolderLayoutRight == null) {
        id = R.id.ll_skb_holder_layout_right;
        break missingId;
      }
      SdkSkbHolderLayoutBinding binding_llSkbHolderLayoutRight = SdkSkbHolderLayoutBinding.bind(llSkbHolderLayoutRight);

      InputViewParent skbInputKeyboardView = ViewBindings.findChildViewById(rootView, R.id.skb_input_keyboard_view);
      if (skbInputKeyboardView == null) {
        id = R.id.skb_input_keyboard_view;
        break missingId;
      }

      return new SdkSkbContainerBinding((RelativeLayout) rootView, candidatesBar, inputView,
          ivFloatKeyboardHandle, ivKeyboardHolder, llInputKeyboardContainer,
          binding_llSkbHolderLayoutLeft, binding_llSkbHolderLayoutRight, skbInputKeyboardView);
    }
    // The id recorded by whichever lookup failed is turned into its resource name for the
    // exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
