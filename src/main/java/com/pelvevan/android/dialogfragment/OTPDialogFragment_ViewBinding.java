/*
 * Connects an OTPDialogFragment to its layout. The constructor assigns the phone-number text and
 * passcode view to the fragment's fields. It also attaches debouncing click listeners so the
 * resend, verify and edit-phone views call onResendClick, onVerifyClick and onEditPhoneNumber.
 * unbind clears those fields, removes the listeners and drops its reference to the fragment, and
 * calling it again throws.
 */
package com.pelvevan.android.dialogfragment;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelvevan.android.R;
import com.pelvevan.android.customview.PasscodeView;
import com.pelvevan.android.customview.RobotoTextView;

public class OTPDialogFragment_ViewBinding<T extends OTPDialogFragment> implements Unbinder {
  protected T target;

  /**
   * The three clicked views are retained so unbind can remove their listeners.
   */
  private View resendView;

  private View verifyView;

  private View editPhoneView;

  public OTPDialogFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // The quoted text names the field in the error raised when the view is missing or of another
    // type.
    target.mRobotoTextView = Utils.findRequiredViewAsType(source, R.id.tvOtpPhoneNumber, "field 'mRobotoTextView'", RobotoTextView.class);
    target.mPasscodeView = Utils.findRequiredViewAsType(source, R.id.edtOptCode, "field 'mPasscodeView'", PasscodeView.class);
    view = Utils.findRequiredView(source, R.id.tvOtpResend, "method 'onResendClick'");
    resendView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onResendClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnOtpVerify, "method 'onVerifyClick'");
    verifyView = view;
    // Debouncing keeps a quick double tap from starting verification, and possibly registration,
    // twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onVerifyClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.ivEditPhoneNo, "method 'onEditPhoneNumber'");
    editPhoneView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onEditPhoneNumber();
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // This guard makes a repeated unbind fail at once instead of on a null view.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mRobotoTextView = null;
    target.mPasscodeView = null;

    // Removing each listener releases the fragment it refers to.
    resendView.setOnClickListener(null);
    resendView = null;
    verifyView.setOnClickListener(null);
    verifyView = null;
    editPhoneView.setOnClickListener(null);
    editPhoneView = null;

    this.target = null;
  }
}
