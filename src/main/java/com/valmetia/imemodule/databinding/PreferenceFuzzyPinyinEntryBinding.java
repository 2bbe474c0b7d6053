/*
 * Gives typed access to the views of preference_fuzzy_pinyin_entry, a LinearLayout row with a
 * title, a summary and an AppCompatCheckBox. bind looks them up in the order summary,
 * switchWidget, title, and stops at the first one missing. The missing view's resource name is
 * reported in a NullPointerException. The title and summary use platform ids from android.R, while
 * the check box uses the app's own R.id.switchWidget.
 */
package com.valmetia.imemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valmetia.imemodule.R;

public final class PreferenceFuzzyPinyinEntryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView summary;

  /**
   * Found by the app-defined id switchWidget, not by a platform id like the two TextViews.
   */
  @NonNull
  public final AppCompatCheckBox switchWidget;

  @NonNull
  public final TextView title;

  private PreferenceFuzzyPinyinEntryBinding(@NonNull LinearLayout rootView,
      @NonNull TextView summary, @NonNull AppCompatCheckBox switchWidget, @NonNull TextView title) {
    this.rootView = rootView;
    this.summary = summary;
    this.switchWidget = switchWidget;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PreferenceFuzzyPinyinEntryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PreferenceFuzzyPinyinEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies LayoutParams here; adding the row to it happens in the next step,
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.preference_fuzzy_pinyin_entry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PreferenceFuzzyPinyinEntryBinding bind(@NonNull View rootView) {
    // The first lookup that fails leaves its id in "id" for the error message.
    int id;
    missingId: {
      // This is an android.R id, not the app's R, so a missing summary is reported under the
      // platform package, as android:id/summary.
      id = android.R.id.summary;
      TextView summary = ViewBindings.findChildViewById(rootView, id);
      if (summary == null) {
        break missingId;
      }

      // Unlike the two platform ids around it, this id is resolved under the app's package when it
      // is reported missing.
      id = R.id.switchWidget;
      AppCompatCheckBox switchWidget = ViewBindings.findChildViewById(rootView, id);
      if (switchWidget == null) {
        break missingId;
      }

      // Checked last, so if both switchWidget and title are absent, only switchWidget is named.
      id = android.R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root is cast after the three lookups succeed; a root that is not a LinearLayout throws
      // ClassCastException.
      return new PreferenceFuzzyPinyinEntryBinding((LinearLayout) rootView, summary, switchWidget,
          title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
