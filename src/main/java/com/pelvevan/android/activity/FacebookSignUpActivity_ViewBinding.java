/*
 * Wires FacebookSignUpActivity to its layout by looking up each required view by id, storing three
 * of them in the activity's fields, and attaching click listeners that forward to the activity's
 * handlers. The country code view is looked up once and serves as both a bound field and a click
 * target. Each clickable view is also kept in a private field of this class. The terms, privacy
 * and done views are click targets only.
 */
package com.pelvevan.android.activity;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelvevan.android.R;
import com.pelvevan.android.base.BaseToolBarActivity_ViewBinding;
import com.pelvevan.android.customview.RobotoEditText;

public class FacebookSignUpActivity_ViewBinding<T extends FacebookSignUpActivity> extends BaseToolBarActivity_ViewBinding<T> {
  private View viewCountryCode;

  private View viewTermsAndCondition;

  private View viewPrivacyPolicy;

  private View viewDone;

  public FacebookSignUpActivity_ViewBinding(final T target, View source) {
    super(target, source);

    View view;
    // Each required lookup fails at bind time when the id is missing from the layout, and the
    // quoted text names the field or method in the error.
    target.llParent = Utils.findRequiredViewAsType(source, R.id.llParent, "field 'llParent'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.et_sign_up_country_code, "field 'mRobotoEditTextCountryCode' and method 'onCountryCodeClick'");
    target.mRobotoEditTextCountryCode = Utils.castView(view, R.id.et_sign_up_country_code, "field 'mRobotoEditTextCountryCode'", RobotoEditText.class);
    viewCountryCode = view;
    // DebouncingOnClickListener suppresses rapid repeated taps, so one quick double tap reaches
    // the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // The clicked view is passed on, and onCountryCodeClick casts it back to RobotoEditText.
        target.onCountryCodeClick(v);
      }
    });
    target.mRobotoEditTextPhone = Utils.findRequiredViewAsType(source, R.id.et_sign_up_phone, "field 'mRobotoEditTextPhone'", RobotoEditText.class);
    view = Utils.findRequiredView(source, R.id.tvTermsAndCondition, "method 'OnTermsAndConditionClick'");
    viewTermsAndCondition = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnTermsAndConditionClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_sign_up_privacy_policy, "method 'onPrivacyPolicyClick'");
    viewPrivacyPolicy = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onPrivacyPolicyClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_facebook_sign_in_done, "method 'onDoneButtonClick'");
    viewDone = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onDoneButtonClick();
      }
    });
  }
}
