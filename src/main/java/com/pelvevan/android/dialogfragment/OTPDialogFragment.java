/*
 * Shows a one-time-code dialog during sign-up and registers the account once the typed code
 * matches the code saved from the last verify-mobile response. newInstance packs the seven sign-up
 * fields into the arguments, and onCreate unpacks them. onViewCreated shows the phone number,
 * opens the keyboard and starts verification as soon as every passcode digit is filled. Resend
 * asks the verify-mobile service for a new code and writes it to the "OTP" preference, which
 * verifyOtp reads back. After a successful registration the login response is saved, the task is
 * cleared, and either the home screen or the contact-sync screen starts.
 */
package com.pelvevan.android.dialogfragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pelvevan.android.R;
import com.pelvevan.android.activity.ContactDatabaseSyncActivity;
import com.pelvevan.android.activity.HomeActivity;
import com.pelvevan.android.api.ApiServices;
import com.pelvevan.android.api.requestmodel.SignUpRequest;
import com.pelvevan.android.api.requestmodel.VerifyAccountRequest;
import com.pelvevan.android.api.responsemodel.LoginResponse;
import com.pelvevan.android.api.responsemodel.NumberDataResponse;
import com.pelvevan.android.api.responsemodel.StatusMessageResponse;
import com.pelvevan.android.base.BaseDialogFragment;
import com.pelvevan.android.customview.PasscodeView;
import com.pelvevan.android.customview.RobotoTextView;
import com.pelvevan.android.fcm.FirebaseTokenManager;
import com.pelvevan.android.util.NetworkUtils;
import com.pelvevan.android.util.PrefsManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Its views are filled by OTPDialogFragment_ViewBinding. The hosting activity can receive
 * phone-edit requests by implementing OnEditPhoneListener.
 */
public class OTPDialogFragment extends BaseDialogFragment {
    @BindView(R.id.tvOtpPhoneNumber)
    RobotoTextView mRobotoTextView;
    @BindView(R.id.edtOptCode)
    PasscodeView mPasscodeView;
    private OnEditPhoneListener listener;
    /**
     * These stay null until onCreate copies them from the arguments. A key that is missing leaves
     * the field null, because the field's own null value is used as the default.
     */
    private String phone, password, countryCode, firstName, lastName, email, userName;

    /**
     * The values are kept in the arguments Bundle so they survive when the fragment is re-created.
     * onCreate reads them back under the same keys.
     */
    public static OTPDialogFragment newInstance(String firstName, String lastName, String email, String phone, String password, String countryCode, String userName) {
        Bundle args = new Bundle();
        args.putString("firstName", firstName);
        args.putString("lastName", lastName);
        args.putString("email", email);
        args.putString("phone", phone);
        args.putString("password", password);
        args.putString("countryCode", countryCode);
        args.putString("userName", userName);
        OTPDialogFragment fragment = new OTPDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @OnClick(R.id.tvOtpResend)
    void onResendClick() {
        // The typed digits are cleared before a new code is requested, so old input is not checked
        // against the new code.
        mPasscodeView.setText("");
        requestOtp(phone, countryCode,email,userName);
    }

    private void requestOtp(String mobileNumber, String countryCallingCode,String email,String userName) {
        // When there is no connection, only a toast is shown and no request is made.
        if (NetworkUtils.isNetworkAvailable(getContext())) {
            sendVerifyMobile(mobileNumber, countryCallingCode,email,userName);
        } else {
            showToast(getString(R.string.default_no_internet_connection_message));
        }
    }

    private void sendVerifyMobile(String mobileNumber, String countryCallingCode,String email,String userName) {
        showLoading();
        // The number is sent twice. The first form is prefixed with the calling code and is not
        // trimmed: "+1" and "5551234" give "+15551234". The second form is the number alone,
        // trimmed.
        VerifyAccountRequest verifyAccountRequest = new VerifyAccountRequest(countryCallingCode + mobileNumber,email,userName,mobileNumber.trim());
        Call<JsonObject> call = ApiServices.createVerifyMobileService().verifyMobile(verifyAccountRequest);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The loading indicator is hidden first, so it closes on every response branch.
                hideLoading();
                if (response.isSuccessful()) {
                    // A status of "1" means the code was issued. The body is then parsed again
                    // into NumberDataResponse to read data.otp.
                    if (response.body().get("status").getAsString().equals("1")) {
                        NumberDataResponse numberResponse = new Gson().fromJson(response.body().toString(), NumberDataResponse.class);
                        // This overwrites any earlier code, so only the newest code will match in
                        // verifyOtp.
                        PrefsManager.getInstance(getContext()).putString("OTP", numberResponse.getData().getOtp());
                    } else {
                        // Any other status value is passed to the base class handler.
                        handleResponse(response);
                    }
                } else {
                    // Responses that are not successful go to handleError instead of being parsed.
                    handleError(response);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                hideLoading();
                // Every transport failure, whatever its cause, is shown as the no-internet
                // message.
                showToast(getString(R.string.default_no_internet_connection_message));
            }
        });
    }

    @OnClick(R.id.btnOtpVerify)
    void onVerifyClick() {
        verifyOtp();
    }

    private void verifyOtp() {

        // There are three outcomes: empty input prompts for the code, a match with the stored code
        // starts registration, and a mismatch shows an error and clears the input.
        if (TextUtils.isEmpty(mPasscodeView.getText().toString()))
            showToast(getString(R.string.str_message_please_enter_otp_code));
        else if (mPasscodeView.getText().toString().equals(getStoredOtp())) {

            // The fields passed here are the ones read from the arguments in onCreate.
            registerUser(firstName, lastName, email, phone, password, countryCode,userName);
        } else {
            showToast(getString(R.string.str_message_please_enter_valid_otp_code));
            // The input is cleared so the user types the whole code again from the first digit.
            mPasscodeView.setText("");
        }
    }

    @OnClick(R.id.ivEditPhoneNo)
    void onEditPhoneNumber() {
        // The listener is set only in onAttach, and only when the host activity implements
        // OnEditPhoneListener.
        listener.editPhoneNumber();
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
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the host does not implement the interface, the listener keeps its previous value.
        if (context instanceof OnEditPhoneListener) {
            listener = (OnEditPhoneListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            firstName = bundle.getString("firstName", firstName);
            lastName = bundle.getString("lastName", lastName);
            email = bundle.getString("email", email);
            phone = bundle.getString("phone", phone);
            password = bundle.getString("password", password);
            countryCode = bundle.getString("countryCode", countryCode);
            userName= bundle.getString("userName",userName);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The number is shown exactly as passed, without the country code.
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
                // Verification runs only once the last digit is entered: with 4 digits, it fires
                // on the fourth. The check that the count is above zero keeps empty text from
                // matching a view with no digits.
                if (mPasscodeView.getDigitCount() > 0 && text.length() == mPasscodeView.getDigitCount())
                    verifyOtp();
            }
        });
    }

    /**
     * This returns the stored token even when it is empty. The refresh it starts does not change
     * the value returned by this call.
     */
    private String getFcmToken() {
        String fcmToken = PrefsManager.getInstance(getContext()).getString("FirebaseCloudMessagingToken");
        if (TextUtils.isEmpty(fcmToken))
            FirebaseTokenManager.refreshTokenAndNotify(null);
        return fcmToken;
    }

    /**
     * register user
     */
    private void registerUser(String firstName, String lastName, String email, String phone, String password, String countryCode,String userName) {
        showLoading();

        SignUpRequest signUpRequest = new SignUpRequest(countryCode, email, firstName, lastName, password, phone, userName);
        signUpRequest.setDeviceType(String.valueOf(2));
        // The token can be empty here if no token has been stored yet.
        signUpRequest.setDeviceToken(getFcmToken());

        Call<JsonObject> call = ApiServices.createRegistrationService().registration(signUpRequest);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                hideLoading();
                if (response.isSuccessful()) {
                    // The same body is parsed twice, first as StatusMessageResponse for the status
                    // and message, then as LoginResponse.
                    StatusMessageResponse response_message = new Gson().fromJson(response.body().toString(), StatusMessageResponse.class);
                    if (response_message.getStatus().equals("1")) {
                        showToast(response_message.getMessage());

                        //Dismiss current dialog
                        dismiss();
                        // This clears the login_type_social flag before the login data is saved.
                        PrefsManager.getInstance(getContext()).putBoolean("login_type_social", false);
                        LoginResponse loginResponse = new Gson().fromJson(response.body().toString(), LoginResponse.class);
                        // The login response is stored as JSON under the "LoginResponse" key.
                        saveLoginResponse(loginResponse);
                        // When is_first_after_login is set, the home screen opens; otherwise the
                        // contact-sync screen opens.
                        if (PrefsManager.getInstance(getContext()).getBoolean("is_first_after_login")) {
                            Intent intent = HomeActivity.getStartIntent(getContext());
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else {
                            Intent intent = ContactDatabaseSyncActivity.createIntent(getContext());
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                        // The host activity is finished, so going back does not return to the
                        // sign-up flow.
                        getActivity().finish();
                    } else {
                        // If the status is not "1", the server's message is shown and the dialog
                        // stays open for another try.
                        showToast(response_message.getMessage());
                    }
                } else {
                    handleError(response);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                hideLoading();
                showToast(getString(R.string.default_no_internet_connection_message));
            }
        });
    }

    private void saveLoginResponse(LoginResponse loginResponse) {
        PrefsManager.getInstance(getContext()).putString("LoginResponse", new Gson().toJson(loginResponse));
    }

    @Override
    public void onDestroy() {
        // Hiding the keyboard is posted to the view's queue, and super.onDestroy is called after
        // it.
        mPasscodeView.post(new Runnable() {
            @Override
            public void run() {
                mPasscodeView.hideKeyboard();
            }
        });
        super.onDestroy();
    }

    /**
     * The host implements this to reopen phone entry; the dialog closes itself right after calling
     * it.
     */
    public interface OnEditPhoneListener {
        void editPhoneNumber();
    }
}
