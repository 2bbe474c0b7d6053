/*
 * Gives typed access to the views of the activity_setup layout. inflate loads the layout and
 * passes the resulting tree to bind. bind looks up each required child by id in a fixed order,
 * then either returns a binding that holds all of them or throws an exception naming the first id
 * it could not find. Callers reach the views through the public final fields and the whole tree
 * through getRoot(). No field changes after construction.
 */
package com.valmetia.imemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.valmetia.imemodule.R;
import com.valmetia.imemodule.view.SetupScrollView;

public final class ActivitySetupBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot(), typed as ConstraintLayout; bind fills it by
   * casting the inflated root.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView inlineMessage;

  @NonNull
  public final MaterialButton primaryButton;

  @NonNull
  public final LinearLayout setupFooter;

  /**
   * Same object as rootView: bind casts the root for this field instead of searching the children,
   * so setupRoot and getRoot() return the one view.
   */
  @NonNull
  public final ConstraintLayout setupRoot;

  /**
   * Declared as the app's SetupScrollView, so if the view with id setup_scroll is of another type,
   * the assignment in bind throws ClassCastException rather than the missing-view error.
   */
  @NonNull
  public final SetupScrollView setupScroll;

  @NonNull
  public final TextView setupSubtitle;

  @NonNull
  public final TextView setupTitle;

  @NonNull
  public final MaterialButton skipButton;

  @NonNull
  public final FrameLayout stepContent;

  private ActivitySetupBinding(@NonNull ConstraintLayout rootView, @NonNull TextView inlineMessage,
      @NonNull MaterialButton primaryButton, @NonNull LinearLayout setupFooter,
      @NonNull ConstraintLayout setupRoot, @NonNull SetupScrollView setupScroll,
      @NonNull TextView setupSubtitle, @NonNull TextView setupTitle,
      @NonNull MaterialButton skipButton, @NonNull FrameLayout stepContent) {
    this.rootView = rootView;
    this.inlineMessage = inlineMessage;
    this.primaryButton = primaryButton;
    this.setupFooter = setupFooter;
    this.setupRoot = setupRoot;
    this.setupScroll = setupScroll;
    this.setupSubtitle = setupSubtitle;
    this.setupTitle = setupTitle;
    this.skipButton = skipButton;
    this.stepContent = stepContent;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySetupBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater does not turn the root's layout_ attributes into LayoutParams,
    // and the tree is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build LayoutParams for that parent,
    // while the add itself happens below; attachToParent true with a null parent fails at addView
    // with NullPointerException.
    View root = inflater.inflate(R.layout.activity_setup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySetupBinding bind(@NonNull View rootView) {
    // The first lookup that fails leaves its id in "id" for the error message.
    int id;
    missingId: {
      id = R.id.inline_message;
      TextView inlineMessage = ViewBindings.findChildViewById(rootView, id);
      if (inlineMessage == null) {
        break missingId;
      }

      id = R.id.primary_button;
      MaterialButton primaryButton = ViewBindings.findChildViewById(rootView, id);
      if (primaryButton == null) {
        break missingId;
      }

      id = R.id.setup_footer;
      LinearLayout setupFooter = ViewBindings.findChildViewById(rootView, id);
      if (setupFooter == null) {
        break missingId;
      }

      // No lookup and no id assignment here, so this step can never be the one the error names; a
      // root that is not a ConstraintLayout throws ClassCastException instead.
      ConstraintLayout setupRoot = (ConstraintLayout) rootView;

      id = R.id.setup_scroll;
      SetupScrollView setupScroll = ViewBindings.findChildViewById(rootView, id);
      if (setupScroll == null) {
        break missingId;
      }

      id = R.id.setup_subtitle;
      TextView setupSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (setupSubtitle == null) {
        break missingId;
      }

      id = R.id.setup_title;
      TextView setupTitle = ViewBindings.findChildViewById(rootView, id);
      if (setupTitle == null) {
        break missingId;
      }

      id = R.id.skip_button;
      MaterialButton skipButton = ViewBindings.findChildViewById(rootView, id);
      if (skipButton == null) {
        break missingId;
      }

      id = R.id.step_content;
      FrameLayout stepContent = ViewBindings.findChildViewById(rootView, id);
      if (stepContent == null) {
        break missingId;
      }

      // Reached only when all eight child lookups above returned a view.
      return new ActivitySetupBinding((ConstraintLayout) rootView, inlineMessage, primaryButton,
          setupFooter, setupRoot, setupScroll, setupSubtitle, setupTitle, skipButton, stepContent);
    }
    // Example: if only step_content is absent, every earlier check passes and id still holds
    // R.id.step_content, so the message ends in a name of the form <package>:id/step_content; if
    // several ids are absent, only the first one in lookup order is named.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
