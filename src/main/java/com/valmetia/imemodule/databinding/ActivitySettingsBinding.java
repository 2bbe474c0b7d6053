/*
 * Binds the settings layout to typed references. These cover a toolbar with back, search,
 * action-text and two title views, and a FragmentContainerView for navigation content. They also
 * cover a bottom bar of four items, home, communication, knowledge base and account, each a
 * LinearLayout holding an icon and a label, plus a divider. Both inflate methods funnel into bind.
 * It resolves all twenty-one child views by id below the ConstraintLayout root in a fixed order
 * and stops at the first missing one with a NullPointerException naming it. Fields are public and
 * final, so callers read views directly and the set never changes after construction.
 */
package com.valmetia.imemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valmetia.imemodule.R;

/**
 * View binding for {@link R.layout#activity_settings}.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout bottomNavigation;

  /**
   * This is typed as plain View, so the layout may use any view class here; bind checks only that
   * the id exists.
   */
  @NonNull
  public final View bottomNavigationDivider;

  /**
   * Each bottom-bar item is bound as a triple: container, icon and label. The same triple repeats
   * for communication, home and knowledge base, and all twelve views are required for binding to
   * succeed.
   */
  @NonNull
  public final LinearLayout navAccount;

  @NonNull
  public final ImageView navAccountIcon;

  @NonNull
  public final TextView navAccountLabel;

  @NonNull
  public final LinearLayout navCommunication;

  @NonNull
  public final ImageView navCommunicationIcon;

  @NonNull
  public final TextView navCommunicationLabel;

  @NonNull
  public final LinearLayout navHome;

  @NonNull
  public final ImageView navHomeIcon;

  @NonNull
  public final TextView navHomeLabel;

  /**
   * The layout must declare a FragmentContainerView at nav_host_fragment. A different class fails
   * the assignment in bind with ClassCastException.
   */
  @NonNull
  public final FragmentContainerView navHostFragment;

  @NonNull
  public final LinearLayout navKnowledgeBase;

  @NonNull
  public final ImageView navKnowledgeBaseIcon;

  @NonNull
  public final TextView navKnowledgeBaseLabel;

  /**
   * This is the appcompat Toolbar class, not the platform one, so the layout's toolbar must be
   * that type for the assignment in bind to succeed.
   */
  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView toolbarActionText;

  /**
   * Back and search are bound as FrameLayout containers, not as their inner content, so only the
   * wrappers are reachable through this binding.
   */
  @NonNull
  public final FrameLayout toolbarBack;

  @NonNull
  public final TextView toolbarCenterTitle;

  @NonNull
  public final TextView toolbarMainTitle;

  @NonNull
  public final FrameLayout toolbarSearch;

  /**
   * Stores each reference unchanged. It is reached only from bind after every lookup has returned
   * non-null, so no field is ever null.
   */
  private ActivitySettingsBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout bottomNavigation, @NonNull View bottomNavigationDivider,
      @NonNull LinearLayout navAccount, @NonNull ImageView navAccountIcon,
      @NonNull TextView navAccountLabel, @NonNull LinearLayout navCommunication,
      @NonNull ImageView navCommunicationIcon, @NonNull TextView navCommunicationLabel,
      @NonNull LinearLayout navHome, @NonNull ImageView navHomeIcon, @NonNull TextView navHomeLabel,
      @NonNull FragmentContainerView navHostFragment, @NonNull LinearLayout navKnowledgeBase,
      @NonNull ImageView navKnowledgeBaseIcon, @NonNull TextView navKnowledgeBaseLabel,
      @NonNull Toolbar toolbar, @NonNull TextView toolbarActionText, @NonNull FrameLayout toolbarBack,
      @NonNull TextView toolbarCenterTitle, @NonNull TextView toolbarMainTitle,
      @NonNull FrameLayout toolbarSearch) {
    this.rootView = rootView;
    this.bottomNavigation = bottomNavigation;
    this.bottomNavigationDivider = bottomNavigationDivider;
    this.navAccount = navAccount;
    this.navAccountIcon = navAccountIcon;
    this.navAccountLabel = navAccountLabel;
    this.navCommunication = navCommunication;
    this.navCommunicationIcon = navCommunicationIcon;
    this.navCommunicationLabel = navCommunicationLabel;
    this.navHome = navHome;
    this.navHomeIcon = navHomeIcon;
    this.navHomeLabel = navHomeLabel;
    this.navHostFragment = navHostFragment;
    this.navKnowledgeBase = navKnowledgeBase;
    this.navKnowledgeBaseIcon = navKnowledgeBaseIcon;
    this.navKnowledgeBaseLabel = navKnowledgeBaseLabel;
    this.toolbar = toolbar;
    this.toolbarActionText = toolbarActionText;
    this.toolbarBack = toolbarBack;
    this.toolbarCenterTitle = toolbarCenterTitle;
    this.toolbarMainTitle = toolbarMainTitle;
    this.toolbarSearch = toolbarSearch;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // This passes a null parent and no attach, so the root is inflated without parent layout
    // params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation always uses attach false so the layout's own root is returned, never the parent.
    // The manual addView below means a true attachToParent needs a non-null parent, or it throws.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error below can name the missing view.
    int id;
    // A null result from any lookup breaks out of this labeled block to the error path. The
    // constructor line is the only way to return normally. The twenty-one lookups run in this
    // order, so a layout missing several ids reports only the first.
    missingId: {
      id = R.id.bottom_navigation;
      LinearLayout bottomNavigation = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavigation == null) {
        break missingId;
      }

      id = R.id.bottom_navigation_divider;
      View bottomNavigationDivider = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavigationDivider == null) {
        break missingId;
      }

      id = R.id.nav_account;
      LinearLayout navAccount = ViewBindings.findChildViewById(rootView, id);
      if (navAccount == null) {
        break missingId;
      }

      id = R.id.nav_account_icon;
      ImageView navAccountIcon = ViewBindings.findChildViewById(rootView, id);
      if (navAccountIcon == null) {
        break missingId;
      }

      id = R.id.nav_account_label;
      TextView navAccountLabel = ViewBindings.findChildViewById(rootView, id);
      if (navAccountLabel == null) {
        break missingId;
      }

      id = R.id.nav_communication;
      LinearLayout navCommunication = ViewBindings.findChildViewById(rootView, id);
      if (navCommunication == null) {
        break missingId;
      }

      id = R.id.nav_communication_icon;
      ImageView navCommunicationIcon = ViewBindings.findChildViewById(rootView, id);
      if (navCommunicationIcon == null) {
        break missingId;
      }

      id = R.id.nav_communication_label;
      TextView navCommunicationLabel = ViewBindings.findChildViewById(rootView, id);
      if (navCommunicationLabel == null) {
        break missingId;
      }

      id = R.id.nav_home;
      LinearLayout navHome = ViewBindings.findChildViewById(rootView, id);
      if (navHome == null) {
        break missingId;
      }

      id = R.id.nav_home_icon;
      ImageView navHomeIcon = ViewBindings.findChildViewById(rootView, id);
      if (navHomeIcon == null) {
        break missingId;
      }

      id = R.id.nav_home_label;
      TextView navHomeLabel = ViewBindings.findChildViewById(rootView, id);
      if (navHomeLabel == null) {
        break missingId;
      }

      // The container is checked like any other view. Whether a fragment is ever placed in it is
      // left to the caller.
      id = R.id.nav_host_fragment;
      FragmentContainerView navHostFragment = ViewBindings.findChildViewById(rootView, id);
      if (navHostFragment == null) {
        break missingId;
      }

      id = R.id.nav_knowledge_base;
      LinearLayout navKnowledgeBase = ViewBindings.findChildViewById(rootView, id);
      if (navKnowledgeBase == null) {
        break missingId;
      }

      id = R.id.nav_knowledge_base_icon;
      ImageView navKnowledgeBaseIcon = ViewBindings.findChildViewById(rootView, id);
      if (navKnowledgeBaseIcon == null) {
        break missingId;
      }

      id = R.id.nav_knowledge_base_label;
      TextView navKnowledgeBaseLabel = ViewBindings.findChildViewById(rootView, id);
      if (navKnowledgeBaseLabel == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.toolbar_action_text;
      TextView toolbarActionText = ViewBindings.findChildViewById(rootView, id);
      if (toolbarActionText == null) {
        break missingId;
      }

      id = R.id.toolbar_back;
      FrameLayout toolbarBack = ViewBindings.findChildViewById(rootView, id);
      if (toolbarBack == null) {
        break missingId;
      }

      id = R.id.toolbar_center_title;
      TextView toolbarCenterTitle = ViewBindings.findChildViewById(rootView, id);
      if (toolbarCenterTitle == null) {
        break missingId;
      }

      id = R.id.toolbar_main_title;
      TextView toolbarMainTitle = ViewBindings.findChildViewById(rootView, id);
      if (toolbarMainTitle == null) {
        break missingId;
      }

      id = R.id.toolbar_search;
      FrameLayout toolbarSearch = ViewBindings.findChildViewById(rootView, id);
      if (toolbarSearch == null) {
        break missingId;
      }

      // The cast requires a ConstraintLayout root. Another root type throws ClassCastException
      // here after all lookups have passed, rather than the missing-view error.
      return new ActivitySettingsBinding((ConstraintLayout) rootView, bottomNavigation,
          bottomNavigationDivider, navAccount, navAccountIcon, navAccountLabel, navCommunication,
          navCommunicationIcon, navCommunicationLabel, navHome, navHomeIcon, navHomeLabel,
          navHostFragment, navKnowledgeBase, navKnowledgeBaseIcon, navKnowledgeBaseLabel, toolbar,
          toolbarActionText, toolbarBack, toolbarCenterTitle, toolbarMainTitle, toolbarSearch);
    }
    // id holds the id whose lookup failed. For example, if toolbar_back is absent, the eighteen
    // lookups before it succeeded and the message names toolbar_back, while center title, main
    // title and search are never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
