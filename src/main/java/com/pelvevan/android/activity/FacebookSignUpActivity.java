/*
 * Collects a dial code and phone number to finish registering a user whose profile arrived as a
 * JSON string in the launching intent. Submitting, by the done button or the keyboard's enter or
 * done action, checks connectivity, builds a SocialLoginRequest from that JSON plus both fields,
 * validates the fields and asks the server for a verification code. When that call returns status
 * "1", the returned OTP is stored and an OTP dialog opens. Only a valid result from the dialog
 * starts the registration call, whose success stores the login response and moves on to the home
 * or contact sync screen.
 */
package com.pelvevan.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pelvevan.android.R;
import com.pelvevan.android.api.ApiServices;
import com.pelvevan.android.api.requestmodel.SocialLoginRequest;
import com.pelvevan.android.api.requestmodel.VerifyAccountRequest;
import com.pelvevan.android.api.responsemodel.LoginResponse;
import com.pelvevan.android.api.responsemodel.NumberDataResponse;
import com.pelvevan.android.api.responsemodel.StatusMessageResponse;
import com.pelvevan.android.base.BaseToolBarActivity;
import com.pelvevan.android.customview.RobotoEditText;
import com.pelvevan.android.dialogfragment.OTPDialogFragmentEdit;
import com.pelvevan.android.dialogfragment.OTPDialogFragmentSocialLogin;
import com.pelvevan.android.fcm.FirebaseTokenManager;
import com.pelvevan.android.model.Countries;
import com.pelvevan.android.util.CountryCodeHelper;
import com.pelvevan.android.util.NetworkUtils;
import com.pelvevan.android.util.PrefsManager;
import com.pelvevan.android.util.ValidationUtils;
import com.pelvevan.android.util.ViewAnimations;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FacebookSignUpActivity extends BaseToolBarActivity {

    private static final String TAG = FacebookSignUpActivity.class.getSimpleName();
    /**
     * Its direct children are faded in one after another by animateChildren.
     */
    @BindView(R.id.llParent)
    LinearLayout llParent;

    /**
     * Prefilled from the network country in onCreate. Tapping it opens the country picker, and its
     * text goes in front of the phone number when the code is requested.
     */
    @BindView(R.id.et_sign_up_country_code)
    RobotoEditText mRobotoEditTextCountryCode;

    @BindView(R.id.et_sign_up_phone)
    RobotoEditText mRobotoEditTextPhone;

    /**
     * The JSON is passed as a string under the key that buildSocialLoginRequest reads back.
     * Without that extra, submitting never gets past building the request.
     */
    public static Intent createIntent(Context context, JSONObject jsonObject) {

        Intent intent = new Intent(context, FacebookSignUpActivity.class);
        intent.putExtra("social_login_request_data", jsonObject.toString());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        animateChildren();
        mRobotoEditTextPhone.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // The key event is null for IME actions, hence the null check. Returning false
                // leaves the action unconsumed, so the editor's default handling still runs after
                // submitting.
                if ((keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        || (i == EditorInfo.IME_ACTION_DONE)) {
                    submitForm();
                }
                return false;
            }
        });
        fillCountryCode();
    }


    private void fillCountryCode() {
        mRobotoEditTextCountryCode.setText(detectCountryCode());
    }


    // Dial code of the network's country, "+1" when it is not in the list.
    private String detectCountryCode() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The network ISO code is uppercased to match the codes in the country list, so "in" is
        // compared as "IN".
        String countryISO = tm.getNetworkCountryIso().toUpperCase();
        for (Countries.Country country : CountryCodeHelper.getCountryCodes(this)) {
            if (country.getCode().equals(countryISO)) {
                return country.getDialCode();
            }
        }
        return "+1";
    }


    private void animateChildren() {

        // The first child starts at a delay of 500, and each later one 100 more: 500, 600, 700,
        // and so on.
        int delay = 500;
        for (int i = 0; i < llParent.getChildCount(); i++) {
            ViewAnimations.animateFadeSlideIn(this, llParent.getChildAt(i), delay);
            delay += 100;
        }
    }

    @Override
    protected int getLayoutResId() {

        return R.layout.activity_facebook_sign_up;
    }


    @Override
    protected int getMenuResId() {
        return 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The view binding attaches this to the terms text view. The page opens in the in-app web view
     * only when a network is available, otherwise a snackbar is shown.
     */
    @OnClick
    public void OnTermsAndConditionClick() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            openWebPage(ApiServices.getPagesUrl() +
                    "2", getString(R.string.settings_terms_and_conditions));
        } else {
            showSnackbar(R.string.default_no_internet_connection_message);
        }
    }

    @OnClick
    void onPrivacyPolicyClick() {
        openPrivacyPolicy(ApiServices.getPagesUrl() +
                "4");
    }

    private void openWebPage(String url, String title) {
        Intent intent = WebviewActivity.createIntent(FacebookSignUpActivity.this, url, title);
        launchIntent(intent);
    }

    private void openPrivacyPolicy(String url) {
        if (NetworkUtils.isNetworkAvailable(this)) {
            openWebPage(url, getString(R.string.settings_privacy_policy));
        } else {
            showSnackbar(R.string.default_no_internet_connection_message);
        }
    }

    /**
     * The clicked view is the country code field itself, and the picker dialog is handed that
     * field as its target.
     */
    @OnClick
    void onCountryCodeClick(View v) {
        RobotoEditText targetView = (RobotoEditText) v;
        CountryCodeHelper.showCountryCodeDialog(this, targetView);
    }


    @OnClick
    void onDoneButtonClick() {

        submitForm();
    }

    /**
     * The request is built before validation runs. If the intent extra is missing or holds invalid
     * JSON, the request is null and submitting stops with no message, before any field is checked.
     */
    private void submitForm() {

        if (!NetworkUtils.isNetworkAvailable(this)) {
            showMessage(getString(R.string.no_internet_message));
            return;
        }

        SocialLoginRequest request = buildSocialLoginRequest();
        if (request != null) {
            if (validateInputs()) {
                sendVerificationOtp(request.getPhone(), request.getCountryCode(), request.getEmail(), request);
            }
        }
    }

    private void sendVerificationOtp(final String phone, final String countryCode, final String email, final SocialLoginRequest request) {
        showProgress();
        // The first argument joins the dial code and the raw phone text, so "+1" and "5550100"
        // give "+15550100". The fourth argument passes the phone trimmed, but the joined number
        // uses the untrimmed text.
        VerifyAccountRequest verifyAccountRequest = new VerifyAccountRequest(countryCode + phone, email, "", phone.trim());
        ApiServices.createVerifyMobileService().verifyMobile(verifyAccountRequest).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                hideProgress();
                if (response.isSuccessful()) {
                    // Only a status of "1" leads to the OTP dialog. Any other status shows the
                    // body's message, and a non-2xx response goes to handleErrorResponse.
                    if (response.body().get("status").getAsString().equals("1")) {
                        NumberDataResponse numberDataResponse = new Gson().fromJson(response.body().toString(), NumberDataResponse.class);
                        PrefsManager.getInstance(FacebookSignUpActivity.this).putString("OTP", numberDataResponse.getData().getOtp());
                        showOtpDialog(phone, countryCode, email, request);
                    } else {
                        showMessageFromBody(response);
                    }
                } else {
                    handleErrorResponse(response);
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                hideProgress();
                showMessage(getString(R.string.no_internet_message));
            }
        });
    }

    /**
     * Registration runs only when the dialog reports a valid code. A false result leaves this
     * screen as it is, so the user can submit again.
     */
    private void showOtpDialog(final String phone, String countryCode, String email, final SocialLoginRequest request) {
        OTPDialogFragmentSocialLogin otpDialogFragmentSocial = OTPDialogFragmentSocialLogin.newInstance(phone, countryCode, email);
        otpDialogFragmentSocial.setOtpListener(new OTPDialogFragmentSocialLogin.OnOtpVerifiedListener() {
            @Override
            public void onOtpVerified(boolean valid) {
                if (valid) registerSocialUser(request);
            }
        });
        otpDialogFragmentSocial.show(getSupportFragmentManager(), OTPDialogFragmentEdit.class.getSimpleName());

    }

    /**
     * Returns the stored token even when it is empty. In that case a refresh is started with no
     * listener, so the value returned here is not updated by it.
     */
    private String getFcmToken() {
        String fcmToken = PrefsManager.getInstance(this)
                .getString("FirebaseCloudMessagingToken");
        if (TextUtils.isEmpty(fcmToken)) {
            FirebaseTokenManager.refreshTokenAndNotify(null);
        }
        return fcmToken;
    }

    /**
     * Returns null when the extra is absent or is not valid JSON. Missing keys become empty
     * strings through optString, so only the parse can fail.
     */
    private SocialLoginRequest buildSocialLoginRequest() {

        SocialLoginRequest socialLoginRequest = null;
        if (!getIntent().hasExtra("social_login_request_data")) {
            Log.d(TAG, "Social login request data is empty");
            return socialLoginRequest;
        }
        try {
            JSONObject obj = new JSONObject(getIntent().getStringExtra("social_login_request_data"));
            // For {"picture":{"data":{"url":X}}} this yields X. If "picture" or "data" is missing
            // or is not an object, it yields "".
            String profileImage = (obj.optJSONObject("picture") != null && obj.getJSONObject("picture").optJSONObject("data") != null) ? obj.getJSONObject("picture").optJSONObject("data").optString("url") : "";
            socialLoginRequest = new SocialLoginRequest();
            socialLoginRequest.setDeviceType(String.valueOf(2));
            socialLoginRequest.setDeviceToken(getFcmToken());
            socialLoginRequest.setEmail(obj.optString("email"));
            socialLoginRequest.setFirstName(obj.optString("first_name"));
            socialLoginRequest.setLastName(obj.optString("last_name"));
            socialLoginRequest.setSocialType("1");
            // Both fields are read again on every submit, so edits made between attempts reach the
            // request.
            socialLoginRequest.setCountryCode(mRobotoEditTextCountryCode.getText().toString());
            socialLoginRequest.setPhone(mRobotoEditTextPhone.getText().toString());
            socialLoginRequest.setJobTitle("");
            socialLoginRequest.setCompany("");
            socialLoginRequest.setProfileImage(profileImage);
            return socialLoginRequest;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return socialLoginRequest;
    }

    private void saveLoginResponse(LoginResponse responseData) {
        PrefsManager.getInstance(this).putString("LoginResponse",
                new Gson().toJson(responseData));
    }


    /**
     * Connectivity is checked again because this runs later, from the OTP dialog's callback.
     */
    private void registerSocialUser(SocialLoginRequest request) {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showMessage(getString(R.string.no_internet_message));
            return;
        }
        showProgress();
        Call<JsonObject> serviceCall = ApiServices.createSocialRegistrationService().socialRegistration(request);
        serviceCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                hideProgress();
                if (response.isSuccessful()) {
                    Log.d(TAG, response.body().toString());
                    // The same body is parsed twice: as StatusMessageResponse for the status and
                    // message, and as LoginResponse for storage.
                    StatusMessageResponse responseData = new Gson().fromJson(response.body().toString(), StatusMessageResponse.class);
                    if (responseData.getStatus().equals("1")) {
                        showMessageText(responseData.getMessage());
                        PrefsManager.getInstance(FacebookSignUpActivity.this).putBoolean("login_type_social", true);
                        LoginResponse loginResponse = new Gson().fromJson(response.body().toString(), LoginResponse.class);
                        saveLoginResponse(loginResponse);

                        // When is_first_after_login is set, the user goes straight home, otherwise
                        // contact sync runs first. Both screens are started with clear-top and
                        // clear-task flags through launchIntentClearing.
                        if (PrefsManager.getInstance(FacebookSignUpActivity.this).getBoolean("is_first_after_login")) {
                            Intent intent = HomeActivity.getStartIntent(FacebookSignUpActivity.this);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            launchIntentClearing(intent, true);
                        } else {
                            Intent intent = ContactDatabaseSyncActivity.createIntent(FacebookSignUpActivity.this);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            launchIntentClearing(intent, true);
                        }
                    } else {
                        showMessage(responseData.getMessage());
                    }
                } else {
                    handleErrorResponse(response);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                hideProgress();
                showMessage(getString(R.string.no_internet_message));
            }
        });

    }

    /**
     * Checks the country code before the phone and reports only the first failure. Only emptiness
     * is checked, and only an empty phone field shakes.
     */
    private boolean validateInputs() {

        boolean isValid = false;
        if (ValidationUtils.isEmpty(mRobotoEditTextCountryCode.getText().toString())) {
            showMessageRes(R.string.validation_please_select_country);

        } else if (ValidationUtils.isEmpty(mRobotoEditTextPhone.getText().toString())) {
            showMessageRes(R.string.validation_please_enter_phone);
            ViewAnimations.animateShakeHorizontal(mRobotoEditTextPhone, 1000L);

        } else {
            isValid = true;
        }

        return isValid;
    }
}
