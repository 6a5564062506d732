/*
 * Connects SignInActivity to its layout. The constructor looks up the two text fields and llParent
 * and writes them into the activity, then attaches a click listener to each of eight views that
 * calls the matching handler. Every lookup is required, so a missing id or a wrong view type fails
 * while binding instead of later.
 */
package com.pelvevan.android.activity;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelvevan.android.R;
import com.pelvevan.android.base.BaseToolBarActivity_ViewBinding;
import com.pelvevan.android.customview.RobotoEditText;

public class SignInActivity_ViewBinding<T extends SignInActivity> extends BaseToolBarActivity_ViewBinding<T> {
  /**
   * Each view field keeps a reference to a clicked view; nothing in this class reads them again
   * after the constructor.
   */
  private View viewSignIn;

  private View viewCreateNewAccount;

  private View viewForgotPassword;

  private View viewForgotDigitalId;

  private View viewFeedback;

  private View viewPrivacyPolicy;

  private View viewTermsAndConditions;

  private View viewFacebookSignIn;

  public SignInActivity_ViewBinding(final T target, View source) {
    // The base class's bindings are set up before this class's own.
    super(target, source);

    View view;
    // The description string names the field in the error raised when the view is absent or of
    // another type.
    target.mRobotoEditTextEmailId = Utils.findRequiredViewAsType(source, R.id.et_sign_in_username_or_email, "field 'mRobotoEditTextEmailId'", RobotoEditText.class);
    target.mRobotoEditTextPassword = Utils.findRequiredViewAsType(source, R.id.et_sign_in_password, "field 'mRobotoEditTextPassword'", RobotoEditText.class);
    target.llParent = Utils.findRequiredViewAsType(source, R.id.llParent, "field 'llParent'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.btn_sign_in_sign_in, "method 'onSignInClick'");
    viewSignIn = view;
    // DebouncingOnClickListener drops clicks that arrive in quick succession, so a fast double tap
    // does not call onSignInClick twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSignInClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_sign_in_create_new_account, "method 'onCreateNewAccountClick'");
    viewCreateNewAccount = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCreateNewAccountClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_sign_in_forgot_password, "method 'onForgotPasswordClick'");
    viewForgotPassword = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onForgotPasswordClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_sign_in_forgot_digital_id, "method 'onForgotDigitalIdClick'");
    viewForgotDigitalId = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onForgotDigitalIdClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_sign_in_feedback, "method 'onFeedbackClick'");
    viewFeedback = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFeedbackClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_sign_in_privacy_policy, "method 'onPrivacyPolicyClick'");
    viewPrivacyPolicy = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onPrivacyPolicyClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_sign_in_terms_and_conditions, "method 'onTermsAndConditionsClick'");
    viewTermsAndConditions = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onTermsAndConditionsClick();
      }
    });
    // The Facebook button is bound last; its handler checks connectivity before starting the
    // Facebook login.
    view = Utils.findRequiredView(source, R.id.btn_facebook_sign_in, "method 'onFacebookSignInClicked'");
    viewFacebookSignIn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFacebookSignInClicked();
      }
    });
  }
}
