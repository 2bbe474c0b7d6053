/*
 * Wraps the candidates bar item layout, whose root is itself an EmojiTextView, so the root and the
 * item field point at one object. Callers either inflate the layout through this class or bind an
 * existing view. Both routes end in bind, which checks for null, casts the root and builds the
 * holder.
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

public final class SdkItemRecyclerviewCandidatesBarBinding implements ViewBinding {
  @NonNull
  private final EmojiTextView rootView;

  @NonNull
  public final EmojiTextView gvCandidatesBarItem;

  private SdkItemRecyclerviewCandidatesBarBinding(@NonNull EmojiTextView rootView,
      @NonNull EmojiTextView gvCandidatesBarItem) {
    this.rootView = rootView;
    this.gvCandidatesBarItem = gvCandidatesBarItem;
  }

  @Override
  @NonNull
  public EmojiTextView getRoot() {
    return rootView;
  }

  @NonNull
  public static SdkItemRecyclerviewCandidatesBarBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SdkItemRecyclerviewCandidatesBarBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while keeping attach false lets the inflater size the root with the parent's
    // layout params. Attaching is then done by hand, and only when asked.
    View root = inflater.inflate(R.layout.sdk_item_recyclerview_candidates_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SdkItemRecyclerviewCandidatesBarBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    EmojiTextView gvCandidatesBarItem = (EmojiTextView) rootView;

    return new SdkItemRecyclerviewCandidatesBarBinding((EmojiTextView) rootView, gvCandidatesBarItem);
  }
}
