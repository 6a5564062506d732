/*
 * Shows the same one-time-code dialog to confirm a changed phone number for an existing account,
 * and reports the result through OnOtpVerifiedListener instead of registering. newInstance stores
 * the phone number, country code and user id. Resend sends them to the edit verify-mobile service
 * and saves the returned code under the shared "OTP" preference. verifyOtp compares the typed code
 * with that preference. On a match it reports true to the listener set by setOtpListener and
 * closes the dialog, while the edit-phone icon only closes it.
 */
package com.pelvevan.android.dialogfragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pelvevan.android.R;
import com.pelvevan.android.api.ApiServices;
import com.pelvevan.android.api.requestmodel.MobileNumberRequest;
import com.pelvevan.android.api.responsemodel.NumberDataResponse;
import com.pelvevan.android.base.BaseDialogFragment;
import com.pelvevan.android.customview.PasscodeView;
import com.pelvevan.android.customview.RobotoTextView;
import com.pelvevan.android.util.NetworkUtils;
import com.pelvevan.android.util.PrefsManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Its views are filled by OTPDialogFragmentEdit_ViewBinding, which uses the dialog_otp layout.
 */
public class OTPDialogFragmentEdit extends BaseDialogFragment {
    @BindView(R.id.tvOtpPhoneNumber)
    RobotoTextView mRobotoTextView;
    @BindView(R.id.edtOptCode)
    PasscodeView mPasscodeView;
    /**
     * This is set only through setOtpListener and stays null if the caller never sets it.
     */
    private OnOtpVerifiedListener listener;
    /**
     * These are copied from the arguments in onCreate and are null if a key is absent.
     */
    private String phone, countryCode, userId;

    public static OTPDialogFragmentEdit newInstance(String phone, String countryCode, String userId) {
        Bundle args = new Bundle();
        args.putString("phone", phone);
        args.putString("countryCode", countryCode);
        args.putString("userId", userId);
        OTPDialogFragmentEdit fragment = new OTPDialogFragmentEdit();
        fragment.setArguments(args);
        return fragment;
    }

    @OnClick(R.id.tvOtpResend)
    void onResendClick() {
        // Stale digits are cleared so they are not checked against the code that is about to be
        // issued.
        mPasscodeView.setText("");
        requestOtp(phone, countryCode, userId);
    }

    /**
     * The listener must be set by the caller before a match occurs, or the result is not reported.
     */
    public void setOtpListener(OnOtpVerifiedListener listenerOtp) {
        this.listener = listenerOtp;

    }

    private void requestOtp(String mobileNumber, String countryCallingCode, String userId) {
        if (NetworkUtils.isNetworkAvailable(getContext())) {
            sendVerifyMobile(mobileNumber, countryCallingCode, userId);
        } else {
            // Unlike OTPDialogFragment, messages here use showMessage with a resource id.
            showMessage(R.string.default_no_internet_connection_message);
        }
    }


    private void sendVerifyMobile(String mobileNumber, String countryCallingCode, String userId) {
        showLoading();

        // The argument order differs from VerifyAccountRequest: trimmed number first, then calling
        // code plus the untrimmed number, then the user id.
        MobileNumberRequest MobileNumberRequest = new MobileNumberRequest(mobileNumber.trim(), countryCallingCode + mobileNumber, userId);
        Call<JsonObject> call = ApiServices.createEditVerifyMobileService().verifyMobile(MobileNumberRequest);
        // The context is captured when the request is sent, so the callback does not call
        // getContext(), which returns null once the fragment is detached.
        final Context mContext = getContext();
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                hideLoading();
                if (response.isSuccessful()) {
                    // A status of "1" means a code was issued. The body is parsed again to read
                    // data.otp, which is stored for verifyOtp.
                    if (response.body().get("status").getAsString().equals("1")) {
                        NumberDataResponse numberResponse = new Gson().fromJson(response.body().toString(), NumberDataResponse.class);
                        PrefsManager.getInstance(mContext).putString("OTP", numberResponse.getData().getOtp());
                    } else {
                        // Other status values are passed to the base class handler, and no code is
                        // stored.
                        handleResponse(response);
                    }
                } else {
                    handleError(response);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                hideLoading();
                // Any transport failure is reported as the no-internet message.
                showMessage(R.string.default_no_internet_connection_message);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Hiding the keyboard is posted to the view's queue before super.onDestroy runs.
        mPasscodeView.post(new Runnable() {
            @Override
            public void run() {
                mPasscodeView.hideKeyboard();
            }
        });
        super.onDestroy();
    }

    @OnClick(R.id.btnOtpVerify)
    void onVerifyClick() {
        verifyOtp();
    }

    private void verifyOtp() {
        if (TextUtils.isEmpty(mPasscodeView.getText().toString()))
            showToast(getString(R.string.str_message_please_enter_otp_code));
        else if (mPasscodeView.getText().toString().equals(getStoredOtp())) {
            // The listener is checked for null, and the dialog is dismissed whether or not it was
            // set.
            if (listener != null)
                listener.onOtpVerified(true);
            dismiss();
        } else {
            showToast(getString(R.string.str_message_please_enter_valid_otp_code));
            // A wrong code clears the input so the user retypes every digit.
            mPasscodeView.setText("");
        }
    }

    @OnClick(R.id.ivEditPhoneNo)
    void onEditPhoneNumber() {
        // No callback is made here; the dialog only closes.
        dismiss();
    }

    // OTP saved from the last verify-mobile response
    private String getStoredOtp() {
        return PrefsManager.getInstance(getContext()).getString("OTP");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_otp;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            phone = bundle.getString("phone", phone);
            countryCode = bundle.getString("countryCode", countryCode);
            userId = bundle.getString("userId", userId);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRobotoTextView.setText(phone);
        //show keyboard
        mPasscodeView.post(new Runnable() {
            @Override
            public void run() {
                mPasscodeView.showKeyboard();
            }
        });

        mPasscodeView.setPasscodeEntryListener(new PasscodeView.PasscodeEntryListener() {
            @Override
            public void onPasscodeEntered(String text) {
                // Verification starts automatically when the entered text reaches the digit count,
                // for example on the 6th digit of a 6-digit view.
                if (mPasscodeView.getDigitCount() > 0 && text.length() == mPasscodeView.getDigitCount())
                    verifyOtp();
            }
        });
    }

    /**
     * Each call from this dialog passes true; a wrong code produces no callback.
     */
    public interface OnOtpVerifiedListener {
        void onOtpVerified(boolean isVerified);
    }
}
