/*
 * Binds the assistant-enable layout to typed references: a footer row, name and persona text
 * fields, and enable and paste-persona buttons under a ConstraintLayout root. Both inflate methods
 * end in bind, which looks up each view by id below the root and builds an immutable holder. If
 * any id is absent, no binding is made and a NullPointerException names that id.
 */
package com.valmetia.imemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.valmetia.imemodule.R;

/**
 * View binding for {@link R.layout#activity_assistant_enable}.
 */
public final class ActivityAssistantEnableBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout assistantFooter;

  @NonNull
  public final EditText assistantName;

  @NonNull
  public final EditText assistantPersona;

  @NonNull
  public final MaterialButton enableAssistant;

  @NonNull
  public final MaterialButton pastePersona;

  private ActivityAssistantEnableBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout assistantFooter, @NonNull EditText assistantName,
      @NonNull EditText assistantPersona, @NonNull MaterialButton enableAssistant,
      @NonNull MaterialButton pastePersona) {
    this.rootView = rootView;
    this.assistantFooter = assistantFooter;
    this.assistantName = assistantName;
    this.assistantPersona = assistantPersona;
    this.enableAssistant = enableAssistant;
    this.pastePersona = pastePersona;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAssistantEnableBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAssistantEnableBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach always false so the parent only supplies layout params and the layout's
    // own root is returned; attaching happens by hand below. A true attachToParent needs a
    // non-null parent, or addView throws.
    View root = inflater.inflate(R.layout.activity_assistant_enable, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAssistantEnableBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error below can name the missing view.
    int id;
    // Any failed lookup breaks out of this labeled block to the error path, so only a complete set
    // of views reaches the constructor. Lookups run in this fixed order, and only the first
    // missing view is reported.
    missingId: {
      id = R.id.assistant_footer;
      LinearLayout assistantFooter = ViewBindings.findChildViewById(rootView, id);
      if (assistantFooter == null) {
        break missingId;
      }

      id = R.id.assistant_name;
      EditText assistantName = ViewBindings.findChildViewById(rootView, id);
      if (assistantName == null) {
        break missingId;
      }

      id = R.id.assistant_persona;
      EditText assistantPersona = ViewBindings.findChildViewById(rootView, id);
      if (assistantPersona == null) {
        break missingId;
      }

      id = R.id.enable_assistant;
      MaterialButton enableAssistant = ViewBindings.findChildViewById(rootView, id);
      if (enableAssistant == null) {
        break missingId;
      }

      id = R.id.paste_persona;
      MaterialButton pastePersona = ViewBindings.findChildViewById(rootView, id);
      if (pastePersona == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a ConstraintLayout; any other root throws
      // ClassCastException here rather than the missing-view error.
      return new ActivityAssistantEnableBinding((ConstraintLayout) rootView, assistantFooter,
          assistantName, assistantPersona, enableAssistant, pastePersona);
    }
    // id still holds the last id tried, which is the one that failed. For example, if
    // assistant_persona is missing, the footer and name lookups have succeeded and the message
    // names assistant_persona.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
