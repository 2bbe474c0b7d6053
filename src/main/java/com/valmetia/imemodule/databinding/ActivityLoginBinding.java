/*
 * Binds the login layout to typed references for its phone and code stages, agreement row, brand
 * header, progress bar and scroll container. Both inflate methods lead to bind, which resolves
 * eighteen child views by id below the root in a fixed order. It passes them, together with the
 * root, to the private constructor. The root fills both rootView and loginRoot, so those two
 * fields point to one ConstraintLayout. The first id that cannot be found stops binding with a
 * NullPointerException naming it.
 */
package com.valmetia.imemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valmetia.imemodule.R;
import com.valmetia.imemodule.images.CdnImageView;

/**
 * View binding for {@link R.layout#activity_login}.
 */
public final class ActivityLoginBinding implements ViewBinding {
  /**
   * Exposed only through getRoot; the public loginRoot field points to the same view.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatCheckBox agreementCheckbox;

  @NonNull
  public final TextView agreementText;

  @NonNull
  public final AppCompatImageButton backButton;

  /**
   * This uses the module's CdnImageView type, so the view declared at brand_logo must be that
   * class, or its assignment in bind throws ClassCastException.
   */
  @NonNull
  public final CdnImageView brandLogo;

  @NonNull
  public final AppCompatEditText codeInput;

  @NonNull
  public final TextView codeMeta;

  @NonNull
  public final LinearLayout codeStage;

  @NonNull
  public final AppCompatButton countdownButton;

  @NonNull
  public final LinearLayout loginBrand;

  @NonNull
  public final AppCompatButton loginButton;

  @NonNull
  public final LinearLayout loginContent;

  @NonNull
  public final ProgressBar loginProgress;

  /**
   * This is not a separate view: bind fills it with the root itself, the same object getRoot
   * returns.
   */
  @NonNull
  public final ConstraintLayout loginRoot;

  @NonNull
  public final NestedScrollView loginScroll;

  @NonNull
  public final TextView pageSummary;

  @NonNull
  public final AppCompatEditText phoneInput;

  @NonNull
  public final LinearLayout phoneStage;

  @NonNull
  public final AppCompatButton sendCodeButton;

  @NonNull
  public final AppCompatEditText userNameInput;

  /**
   * Stores each reference as given. Only bind calls this constructor, and only after every lookup
   * has succeeded, so no field is ever null.
   */
  private ActivityLoginBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatCheckBox agreementCheckbox, @NonNull TextView agreementText,
      @NonNull AppCompatImageButton backButton, @NonNull CdnImageView brandLogo,
      @NonNull AppCompatEditText codeInput, @NonNull TextView codeMeta,
      @NonNull LinearLayout codeStage, @NonNull AppCompatButton countdownButton,
      @NonNull LinearLayout loginBrand, @NonNull AppCompatButton loginButton,
      @NonNull LinearLayout loginContent, @NonNull ProgressBar loginProgress,
      @NonNull ConstraintLayout loginRoot, @NonNull NestedScrollView loginScroll,
      @NonNull TextView pageSummary, @NonNull AppCompatEditText phoneInput,
      @NonNull LinearLayout phoneStage, @NonNull AppCompatButton sendCodeButton,
      @NonNull AppCompatEditText userNameInput) {
    this.rootView = rootView;
    this.agreementCheckbox = agreementCheckbox;
    this.agreementText = agreementText;
    this.backButton = backButton;
    this.brandLogo = brandLogo;
    this.codeInput = codeInput;
    this.codeMeta = codeMeta;
    this.codeStage = codeStage;
    this.countdownButton = countdownButton;
    this.loginBrand = loginBrand;
    this.loginButton = loginButton;
    this.loginContent = loginContent;
    this.loginProgress = loginProgress;
    this.loginRoot = loginRoot;
    this.loginScroll = loginScroll;
    this.pageSummary = pageSummary;
    this.phoneInput = phoneInput;
    this.phoneStage = phoneStage;
    this.sendCodeButton = sendCodeButton;
    this.userNameInput = userNameInput;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root gets no parent layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here so the returned view is the layout's root, not the parent.
    // Attaching is done manually afterwards, so a true attachToParent requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error below can name the missing view.
    int id;
    // Every failed lookup breaks out of this labeled block to the throw below, so the constructor
    // is reached only with all views found. Because the order is fixed, an error always names the
    // earliest missing id in this sequence.
    missingId: {
      id = R.id.agreement_checkbox;
      AppCompatCheckBox agreementCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (agreementCheckbox == null) {
        break missingId;
      }

      id = R.id.agreement_text;
      TextView agreementText = ViewBindings.findChildViewById(rootView, id);
      if (agreementText == null) {
        break missingId;
      }

      id = R.id.back_button;
      AppCompatImageButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.brand_logo;
      CdnImageView brandLogo = ViewBindings.findChildViewById(rootView, id);
      if (brandLogo == null) {
        break missingId;
      }

      id = R.id.code_input;
      AppCompatEditText codeInput = ViewBindings.findChildViewById(rootView, id);
      if (codeInput == null) {
        break missingId;
      }

      id = R.id.code_meta;
      TextView codeMeta = ViewBindings.findChildViewById(rootView, id);
      if (codeMeta == null) {
        break missingId;
      }

      id = R.id.code_stage;
      LinearLayout codeStage = ViewBindings.findChildViewById(rootView, id);
      if (codeStage == null) {
        break missingId;
      }

      id = R.id.countdown_button;
      AppCompatButton countdownButton = ViewBindings.findChildViewById(rootView, id);
      if (countdownButton == null) {
        break missingId;
      }

      id = R.id.login_brand;
      LinearLayout loginBrand = ViewBindings.findChildViewById(rootView, id);
      if (loginBrand == null) {
        break missingId;
      }

      id = R.id.login_button;
      AppCompatButton loginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.login_content;
      LinearLayout loginContent = ViewBindings.findChildViewById(rootView, id);
      if (loginContent == null) {
        break missingId;
      }

      id = R.id.login_progress;
      ProgressBar loginProgress = ViewBindings.findChildViewById(rootView, id);
      if (loginProgress == null) {
        break missingId;
      }

      // The root is cast directly rather than searched for, because findChildViewById looks only
      // below the view it is given. This step has no null check and no id assignment, so it can
      // never be the reported failure. A root that is not a ConstraintLayout throws
      // ClassCastException here.
      ConstraintLayout loginRoot = (ConstraintLayout) rootView;

      // Lookups resume after the root step. id still holds login_progress until this assignment,
      // which is harmless because the root step cannot break out.
      id = R.id.login_scroll;
      NestedScrollView loginScroll = ViewBindings.findChildViewById(rootView, id);
      if (loginScroll == null) {
        break missingId;
      }

      id = R.id.page_summary;
      TextView pageSummary = ViewBindings.findChildViewById(rootView, id);
      if (pageSummary == null) {
        break missingId;
      }

      id = R.id.phone_input;
      AppCompatEditText phoneInput = ViewBindings.findChildViewById(rootView, id);
      if (phoneInput == null) {
        break missingId;
      }

      id = R.id.phone_stage;
      LinearLayout phoneStage = ViewBindings.findChildViewById(rootView, id);
      if (phoneStage == null) {
        break missingId;
      }

      id = R.id.send_code_button;
      AppCompatButton sendCodeButton = ViewBindings.findChildViewById(rootView, id);
      if (sendCodeButton == null) {
        break missingId;
      }

      id = R.id.user_name_input;
      AppCompatEditText userNameInput = ViewBindings.findChildViewById(rootView, id);
      if (userNameInput == null) {
        break missingId;
      }

      // rootView is passed twice, as the private root and as loginRoot.
      return new ActivityLoginBinding((ConstraintLayout) rootView, agreementCheckbox, agreementText,
          backButton, brandLogo, codeInput, codeMeta, codeStage, countdownButton, loginBrand,
          loginButton, loginContent, loginProgress, loginRoot, loginScroll, pageSummary, phoneInput,
          phoneStage, sendCodeButton, userNameInput);
    }
    // id is the last one tried, the one that failed. For example, if code_meta is absent, the five
    // lookups before it have passed and the message names code_meta, not any later view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
