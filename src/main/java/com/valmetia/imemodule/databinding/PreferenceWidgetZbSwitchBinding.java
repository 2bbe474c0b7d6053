/*
 * Gives typed access to preference_widget_zb_switch, whose whole layout is one AppCompatCheckBox.
 * bind does no child lookups. It casts the root and uses that one object for both getRoot() and
 * switchWidget. The only ways it can fail are a null root or a root of another type.
 */
package com.valmetia.imemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.viewbinding.ViewBinding;

import com.valmetia.imemodule.R;

public final class PreferenceWidgetZbSwitchBinding implements ViewBinding {
  @NonNull
  private final AppCompatCheckBox rootView;

  /**
   * Same instance as rootView, so a change of checked state made through either field affects the
   * one check box.
   */
  @NonNull
  public final AppCompatCheckBox switchWidget;

  private PreferenceWidgetZbSwitchBinding(@NonNull AppCompatCheckBox rootView,
      @NonNull AppCompatCheckBox switchWidget) {
    this.rootView = rootView;
    this.switchWidget = switchWidget;
  }

  @Override
  @NonNull
  public AppCompatCheckBox getRoot() {
    return rootView;
  }

  @NonNull
  public static PreferenceWidgetZbSwitchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PreferenceWidgetZbSwitchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the check box is added to parent only by the explicit step below.
    View root = inflater.inflate(R.layout.preference_widget_zb_switch, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PreferenceWidgetZbSwitchBinding bind(@NonNull View rootView) {
    // An explicit check, because no lookup runs that could fail; the exception message is the
    // literal "rootView", not a resource name.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the root view is not an AppCompatCheckBox.
    AppCompatCheckBox switchWidget = (AppCompatCheckBox) rootView;

    return new PreferenceWidgetZbSwitchBinding((AppCompatCheckBox) rootView, switchWidget);
  }
}
