/*
 * Holds the candidates item layout, a lone EmojiTextView that serves both as root and as the item
 * field, so both references are the same view. Inflating funnels into bind, which only checks for
 * null and casts. A root of another type fails there with ClassCastException.
 */
package com.valmetia.imemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.emoji2.widget.EmojiTextView;
import androidx.viewbinding.ViewBinding;

import com.valmetia.imemodule.R;

public final class SdkItemRecyclerviewCandidatesBinding implements ViewBinding {
  @NonNull
  private final EmojiTextView rootView;

  @NonNull
  public final EmojiTextView gvCandidatesItem;

  private SdkItemRecyclerviewCandidatesBinding(@NonNull EmojiTextView rootView,
      @NonNull EmojiTextView gvCandidatesItem) {
    this.rootView = rootView;
    this.gvCandidatesItem = gvCandidatesItem;
  }

  @Override
  @NonNull
  public EmojiTextView getRoot() {
    return rootView;
  }

  @NonNull
  public static SdkItemRecyclerviewCandidatesBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SdkItemRecyclerviewCandidatesBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation uses parent only for layout params. The view joins the parent through addView
    // afterwards, and only when attachToParent is true, so with false the caller must add it.
    View root = inflater.inflate(R.layout.sdk_item_recyclerview_candidates, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SdkItemRecyclerviewCandidatesBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    EmojiTextView gvCandidatesItem = (EmojiTextView) rootView;

    return new SdkItemRecyclerviewCandidatesBinding((EmojiTextView) rootView, gvCandidatesItem);
  }
}
