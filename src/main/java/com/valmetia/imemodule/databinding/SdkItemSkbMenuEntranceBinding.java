/*
 * Binds the menu entrance item layout: a FrameLayout root with two ImageViews and a TextView
 * located by id. Both inflate overloads end in bind. It resolves the three children in order and
 * builds the holder once all exist, or throws naming the first id it could not find.
 */
package com.valmetia.imemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valmetia.imemodule.R;

public final class SdkItemSkbMenuEntranceBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView entranceImage;

  @NonNull
  public final TextView entranceName;

  @NonNull
  public final ImageView entranceOption;

  private SdkItemSkbMenuEntranceBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView entranceImage, @NonNull TextView entranceName,
      @NonNull ImageView entranceOption) {
    this.rootView = rootView;
    this.entranceImage = entranceImage;
    this.entranceName = entranceName;
    this.entranceOption = entranceOption;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SdkItemSkbMenuEntranceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SdkItemSkbMenuEntranceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only provides layout params here. Attaching is done afterwards, and
    // only on request.
    View root = inflater.inflate(R.layout.sdk_item_skb_menu_entrance, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SdkItemSkbMenuEntranceBinding bind(@NonNull View rootView) {
    int id;
    // Each missing child sets id and breaks out of the block to the throw below, while a clean
    // pass returns from inside it. Example: with entrance_name and entrance_option both absent,
    // the search stops at entrance_name and the message names only that one.
    missingId: {
      ImageView entranceImage = ViewBindings.findChildViewById(rootView, R.id.entrance_image);
      if (entranceImage == null) {
        id = R.id.entrance_image;
        break missingId;
      }

      TextView entranceName = ViewBindings.findChildViewById(rootView, R.id.entrance_name);
      if (entranceName == null) {
        id = R.id.entrance_name;
        break missingId;
      }

      ImageView entranceOption = ViewBindings.findChildViewById(rootView, R.id.entrance_option);
      if (entranceOption == null) {
        id = R.id.entrance_option;
        break missingId;
      }

      return new SdkItemSkbMenuEntranceBinding((FrameLayout) rootView, entranceImage, entranceName,
          entranceOption);
    }
    // getResourceName turns the numeric id into its package:type/entry name so the message is
    // readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
