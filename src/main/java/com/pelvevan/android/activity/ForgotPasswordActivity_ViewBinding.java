/*
 * Binds ForgotPasswordActivity's email field and animation container by id. It hooks the
 * send-recovery and create-account buttons to the activity's handlers through debouncing
 * listeners, so rapid repeated taps are suppressed rather than each reaching the handler. Every id
 * is required, and a layout missing one fails at bind time with a message naming the field or
 * method.
 */
package com.pelvevan.android.activity;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelvevan.android.R;
import com.pelvevan.android.base.BaseToolBarActivity_ViewBinding;
import com.pelvevan.android.customview.RobotoEditText;

public class ForgotPasswordActivity_ViewBinding<T extends ForgotPasswordActivity> extends BaseToolBarActivity_ViewBinding<T> {
  private View viewSendRecoveryEmail;

  private View viewCreateNewAccount;

  public ForgotPasswordActivity_ViewBinding(final T target, View source) {
    super(target, source);

    View view;
    target.mRobotoEditTextEmailId = Utils.findRequiredViewAsType(source, R.id.et_forgot_password_email_id, "field 'mRobotoEditTextEmailId'", RobotoEditText.class);
    target.llParent = Utils.findRequiredViewAsType(source, R.id.llParent, "field 'llParent'", LinearLayout.class);
    // Each button is kept only in this class, and the activity gets no field for it.
    view = Utils.findRequiredView(source, R.id.btn_forgot_password_send_recovery_email, "method 'onSendRecoveryEmailClick'");
    viewSendRecoveryEmail = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSendRecoveryEmailClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_forgot_password_create_new_account, "method 'onCreateNewAccountClick'");
    viewCreateNewAccount = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCreateNewAccountClick();
      }
    });
  }
}
