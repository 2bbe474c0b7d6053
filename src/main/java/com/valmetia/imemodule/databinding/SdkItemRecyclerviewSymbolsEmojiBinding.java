/*
 * Binds the symbols/emoji item layout: a RelativeLayout holding an EmojiTextView and a TextView,
 * both found by resource id. inflate creates the tree and hands it to bind, which looks up each
 * child in turn. It builds the holder only when both are present; otherwise it throws, naming the
 * first missing id.
 */
package com.valmetia.imemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.emoji2.widget.EmojiTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valmetia.imemodule.R;

public final class SdkItemRecyclerviewSymbolsEmojiBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final EmojiTextView gvSymbolsItem;

  @NonNull
  public final TextView tvSdbSymbolsItem;

  private SdkItemRecyclerviewSymbolsEmojiBinding(@NonNull RelativeLayout rootView,
      @NonNull EmojiTextView gvSymbolsItem, @NonNull TextView tvSdbSymbolsItem) {
    this.rootView = rootView;
    this.gvSymbolsItem = gvSymbolsItem;
    this.tvSdbSymbolsItem = tvSdbSymbolsItem;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SdkItemRecyclerviewSymbolsEmojiBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SdkItemRecyclerviewSymbolsEmojiBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params during inflation, but attaching waits for the explicit
    // addView below.
    View root = inflater.inflate(R.layout.sdk_item_recyclerview_symbols_emoji, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SdkItemRecyclerviewSymbolsEmojiBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block lets each failed lookup record its id and jump straight to the shared
    // error path. The constructor call at its end therefore runs only when every child was found.
    // Lookups run in field order, so if both are missing, only gv_symbols_item is reported.
    missingId: {
      EmojiTextView gvSymbolsItem = ViewBindings.findChildViewById(rootView, R.id.gv_symbols_item);
      if (gvSymbolsItem == null) {
        id = R.id.gv_symbols_item;
        break missingId;
      }

      TextView tvSdbSymbolsItem = ViewBindings.findChildViewById(rootView, R.id.tv_sdb_symbols_item);
      if (tvSdbSymbolsItem == null) {
        id = R.id.tv_sdb_symbols_item;
        break missingId;
      }

      return new SdkItemRecyclerviewSymbolsEmojiBinding((RelativeLayout) rootView, gvSymbolsItem,
          tvSdbSymbolsItem);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
