/*
 * Binds the tool panel item layout, a LinearLayout holding an ImageView and a TextView looked up
 * by id. inflate builds the tree, then defers to bind. bind checks both children in order and
 * throws, naming the first absent id, before any holder exists. It uses the same child ids as the
 * menu entrance item, but has no third child and a LinearLayout root instead of a FrameLayout.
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

public final class SdkItemToolPanelBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView entranceImage;

  @NonNull
  public final TextView entranceName;

  private SdkItemToolPanelBinding(@NonNull LinearLayout rootView, @NonNull ImageView entranceImage,
      @NonNull TextView entranceName) {
    this.rootView = rootView;
    this.entranceImage = entranceImage;
    this.entranceName = entranceName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SdkItemToolPanelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SdkItemToolPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attach false, so the root takes layout params from parent without being added.
    // addView below attaches it only when requested.
    View root = inflater.inflate(R.layout.sdk_item_tool_panel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SdkItemToolPanelBinding bind(@NonNull View rootView) {
    int id;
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

      // Reached only when both lookups succeeded. The cast to LinearLayout throws
      // ClassCastException if rootView is of another type.
      return new SdkItemToolPanelBinding((LinearLayout) rootView, entranceImage, entranceName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
