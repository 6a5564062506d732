/*
 * Binds SignUpActivity's view fields to the layout by id and wires its click and focus listeners,
 * after the base class binding has run in the super call. Each lookup is required, so an absent id
 * or a wrong view type fails at bind time, with the field or method name in the message. Clicks go
 * through DebouncingOnClickListener. The three focus listeners call their handlers on both gaining
 * and losing focus, so those handlers must check hasFocus themselves. Views that get listeners are
 * also kept in fields.
 */
package com.pelvevan.android.activity;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelvevan.android.R;
import com.pelvevan.android.base.BaseToolBarActivity_ViewBinding;
import com.pelvevan.android.customview.RobotoEditText;

public class SignUpActivity_ViewBinding<T extends SignUpActivity> extends BaseToolBarActivity_ViewBinding<T> {
  /**
   * These fields keep the views that received listeners, next to the target's own field
   * references.
   */
  private View userNameView;
  private View emailView;
  private View confirmEmailView;
  private View countryCodeView;
  private View privacyPolicyView;
  private View termsAndConditionsView;
  private View signUpButtonView;
  private View feedbackView;

  public SignUpActivity_ViewBinding(final T target, View view) {
    super(target, view);

    target.mScrollView = Utils.findRequiredViewAsType(view, R.id.sv_sign_up, "field 'mScrollView'", ScrollView.class);
    target.llParent = Utils.findRequiredViewAsType(view, R.id.llParent, "field 'llParent'", LinearLayout.class);
    target.mRobotoEditTextFirstName = Utils.findRequiredViewAsType(view, R.id.et_sign_up_first_name, "field 'mRobotoEditTextFirstName'", RobotoEditText.class);
    target.mRobotoEditTextLastName = Utils.findRequiredViewAsType(view, R.id.et_sign_up_last_name, "field 'mRobotoEditTextLastName'", RobotoEditText.class);
    // Looked up as a plain View first and then cast, because the same view serves both the field
    // and the focus listener; the description names both.
    View userName = Utils.findRequiredView(view, R.id.et_sign_up_username, "field 'mRobotoEditTextUserName' and method 'onUserNameFocusChange'");
    target.mRobotoEditTextUserName = Utils.castView(userName, R.id.et_sign_up_username, "field 'mRobotoEditTextUserName'", RobotoEditText.class);
    userNameView = userName;
    // The handler runs on every focus change, whichever way focus moved.
    userName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.onUserNameFocusChange();
      }
    });
    View email = Utils.findRequiredView(view, R.id.et_sign_up_email, "field 'mRobotoEditTextEmail' and method 'onEmailFocusChange'");
    target.mRobotoEditTextEmail = Utils.castView(email, R.id.et_sign_up_email, "field 'mRobotoEditTextEmail'", RobotoEditText.class);
    emailView = email;
    email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.onEmailFocusChange();
      }
    });
    View confirmEmail = Utils.findRequiredView(view, R.id.et_sign_up_confirm_email, "field 'mRobotoEditTextConfirmEmail' and method 'onConfirmEmailFocusChange'");
    target.mRobotoEditTextConfirmEmail = Utils.castView(confirmEmail, R.id.et_sign_up_confirm_email, "field 'mRobotoEditTextConfirmEmail'", RobotoEditText.class);
    confirmEmailView = confirmEmail;
    confirmEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.onConfirmEmailFocusChange();
      }
    });
    View countryCode = Utils.findRequiredView(view, R.id.et_sign_up_country_code, "field 'mRobotoEditTextCountryCode' and method 'onCountryCodeClick'");
    target.mRobotoEditTextCountryCode = Utils.castView(countryCode, R.id.et_sign_up_country_code, "field 'mRobotoEditTextCountryCode'", RobotoEditText.class);
    countryCodeView = countryCode;
    // Debouncing drops a click that arrives before the previous one has been processed.
    countryCode.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCountryCodeClick(p0);
      }
    });
    // The phone and password fields have no annotated handlers, so they only need the field
    // assignment.
    target.mRobotoEditTextPhone = Utils.findRequiredViewAsType(view, R.id.et_sign_up_phone, "field 'mRobotoEditTextPhone'", RobotoEditText.class);
    target.mRobotoEditTextPassword = Utils.findRequiredViewAsType(view, R.id.et_sign_up_password, "field 'mRobotoEditTextPassword'", RobotoEditText.class);
    target.mRobotoEditTextReEnterPassword = Utils.findRequiredViewAsType(view, R.id.et_sign_up_re_enter_password, "field 'mRobotoEditTextReEnterPassword'", RobotoEditText.class);

    // The privacy link binds only a method, so no target field is set for it.
    View privacyPolicy = Utils.findRequiredView(view, R.id.tv_sign_up_privacy_policy, "method 'onPrivacyPolicyClick'");
    privacyPolicyView = privacyPolicy;
    privacyPolicy.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPrivacyPolicyClick();
      }
    });
    View termsAndConditions = Utils.findRequiredView(view, R.id.tv_sign_up_terms_and_conditions, "method 'onTermsAndConditionsClick'");
    termsAndConditionsView = termsAndConditions;
    termsAndConditions.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTermsAndConditionsClick();
      }
    });
    View signUp = Utils.findRequiredView(view, R.id.btn_sign_up, "method 'onSignUpClick'");
    signUpButtonView = signUp;
    // The sign-up click reaches validateForm through onSignUpClick.
    signUp.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSignUpClick();
      }
    });
    View feedback= Utils.findRequiredView(view, R.id.tv_sign_up_feedback, "method 'onFeedbackClick'");
    feedbackView = feedback;
    // The feedback link opens its screen without any form checks.
    feedback.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFeedbackClick();
      }
    });
  }
}
