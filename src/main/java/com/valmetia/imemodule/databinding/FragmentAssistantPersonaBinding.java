/*
 * Gives typed access to the views of the fragment_assistant_persona layout. Under its
 * ConstraintLayout root are a LinearLayout footer, two EditText fields and two MaterialButtons.
 * inflate loads the layout and passes it to bind, which looks up the five children in a fixed
 * order. The first absent id stops the search and is reported by resource name in a
 * NullPointerException. On success the views become final fields and the root is returned by
 * getRoot().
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

public final class FragmentAssistantPersonaBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout assistantFooter;

  /**
   * The text typed into this field stays in the view itself; the binding keeps only the reference.
   */
  @NonNull
  public final EditText assistantName;

  @NonNull
  public final EditText assistantPersona;

  @NonNull
  public final MaterialButton pastePersona;

  @NonNull
  public final MaterialButton saveAssistant;

  private FragmentAssistantPersonaBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout assistantFooter, @NonNull EditText assistantName,
      @NonNull EditText assistantPersona, @NonNull MaterialButton pastePersona,
      @NonNull MaterialButton saveAssistant) {
    this.rootView = rootView;
    this.assistantFooter = assistantFooter;
    this.assistantName = assistantName;
    this.assistantPersona = assistantPersona;
    this.pastePersona = pastePersona;
    this.saveAssistant = saveAssistant;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAssistantPersonaBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attach, so the root's layout_ attributes are not turned
    // into LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAssistantPersonaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to build LayoutParams; attaching is left to the check below, which
    // throws NullPointerException if attachToParent is true and parent is null.
    View root = inflater.inflate(R.layout.fragment_assistant_persona, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAssistantPersonaBinding bind(@NonNull View rootView) {
    // The first lookup that fails leaves its id in "id" for the error message.
    int id;
    // Lookups run footer, name, persona, paste, save; if both assistant_name and save_assistant
    // are missing, the message names only assistant_name.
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

      id = R.id.paste_persona;
      MaterialButton pastePersona = ViewBindings.findChildViewById(rootView, id);
      if (pastePersona == null) {
        break missingId;
      }

      id = R.id.save_assistant;
      MaterialButton saveAssistant = ViewBindings.findChildViewById(rootView, id);
      if (saveAssistant == null) {
        break missingId;
      }

      // The root is cast only here, after all five lookups succeed, so a root that is not a
      // ConstraintLayout throws ClassCastException instead of the missing-view error.
      return new FragmentAssistantPersonaBinding((ConstraintLayout) rootView, assistantFooter,
          assistantName, assistantPersona, pastePersona, saveAssistant);
    }
    // Turns the numeric id into its readable name, so a missing save_assistant is reported as
    // <package>:id/save_assistant.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
