/*
 * Gives typed access to sdk_candidate_container, a RelativeLayout root that holds a
 * FloatCandidateBar. bind takes the root itself as candidateView and searches its descendants only
 * for candidates_bar. So at most one id can ever be reported missing. candidateView and getRoot()
 * return the same RelativeLayout.
 */
package com.valmetia.imemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valmetia.imemodule.R;
import com.valmetia.imemodule.candidate.FloatCandidateBar;

public final class SdkCandidateContainerBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout candidateView;

  /**
   * Declared as the app's FloatCandidateBar, so a view with this id of another type makes the
   * assignment in bind throw ClassCastException.
   */
  @NonNull
  public final FloatCandidateBar candidatesBar;

  private SdkCandidateContainerBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout candidateView, @NonNull FloatCandidateBar candidatesBar) {
    this.rootView = rootView;
    this.candidateView = candidateView;
    this.candidatesBar = candidatesBar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SdkCandidateContainerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SdkCandidateContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies LayoutParams; attaching is done in the next step, which needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.sdk_candidate_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SdkCandidateContainerBinding bind(@NonNull View rootView) {
    // The first lookup that fails leaves its id in "id" for the error message.
    int id;
    missingId: {
      // The cast comes before any id is assigned, so a wrong root type throws ClassCastException
      // here; Java's definite-assignment rule still holds because the only break follows the
      // assignment below.
      RelativeLayout candidateView = (RelativeLayout) rootView;

      id = R.id.candidates_bar;
      FloatCandidateBar candidatesBar = ViewBindings.findChildViewById(rootView, id);
      if (candidatesBar == null) {
        break missingId;
      }

      return new SdkCandidateContainerBinding((RelativeLayout) rootView, candidateView,
          candidatesBar);
    }
    // The only searched id is candidates_bar, so this is always the name that gets reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
