/*
 * Gives typed access to the views of layout_privacy_policy, a LinearLayout root that holds two
 * Buttons, privacyPolicyCancel and privacyPolicySure. inflate loads the layout and passes it to
 * bind. bind finds both buttons among the root's descendants. If either is absent, bind throws a
 * NullPointerException naming the first one it could not find.
 */
package com.valmetia.imemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valmetia.imemodule.R;

public final class LayoutPrivacyPolicyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button privacyPolicyCancel;

  @NonNull
  public final Button privacyPolicySure;

  private LayoutPrivacyPolicyBinding(@NonNull LinearLayout rootView,
      @NonNull Button privacyPolicyCancel, @NonNull Button privacyPolicySure) {
    this.rootView = rootView;
    this.privacyPolicyCancel = privacyPolicyCancel;
    this.privacyPolicySure = privacyPolicySure;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutPrivacyPolicyBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent, leaving the root detached and without LayoutParams from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutPrivacyPolicyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the add below is explicit; attachToParent true with a null
    // parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.layout_privacy_policy, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutPrivacyPolicyBinding bind(@NonNull View rootView) {
    // The first lookup that fails leaves its id in "id" for the error message.
    int id;
    // Cancel is checked before sure, so if both buttons are missing the message names
    // privacy_policy_cancel.
    missingId: {
      id = R.id.privacy_policy_cancel;
      Button privacyPolicyCancel = ViewBindings.findChildViewById(rootView, id);
      if (privacyPolicyCancel == null) {
        break missingId;
      }

      id = R.id.privacy_policy_sure;
      Button privacyPolicySure = ViewBindings.findChildViewById(rootView, id);
      if (privacyPolicySure == null) {
        break missingId;
      }

      // Casts the root only after both lookups succeed; a root that is not a LinearLayout throws
      // ClassCastException.
      return new LayoutPrivacyPolicyBinding((LinearLayout) rootView, privacyPolicyCancel, privacyPolicySure);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
