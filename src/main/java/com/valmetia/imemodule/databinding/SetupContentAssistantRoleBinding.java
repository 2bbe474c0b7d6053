/*
 * Wraps the assistant role setup layout, whose only view is a CdnImageView root, so the binding
 * exposes nothing but getRoot. inflate creates the view, and bind checks it for null and casts it.
 */
package com.valmetia.imemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.valmetia.imemodule.R;
import com.valmetia.imemodule.images.CdnImageView;

public final class SetupContentAssistantRoleBinding implements ViewBinding {
  @NonNull
  private final CdnImageView rootView;

  private SetupContentAssistantRoleBinding(@NonNull CdnImageView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public CdnImageView getRoot() {
    return rootView;
  }

  @NonNull
  public static SetupContentAssistantRoleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SetupContentAssistantRoleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent lends layout params without attaching; the explicit addView below attaches only
    // on request.
    View root = inflater.inflate(R.layout.setup_content_assistant_role, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SetupContentAssistantRoleBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No children are looked up. A root that is not a CdnImageView fails here with
    // ClassCastException.
    return new SetupContentAssistantRoleBinding((CdnImageView) rootView);
  }
}
