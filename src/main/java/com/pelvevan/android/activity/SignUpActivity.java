/*
 * Sign-up screen that checks a registration form locally, then asks the server to verify the phone
 * number. On success it stores the returned OTP in preferences and opens an OTP dialog carrying
 * every form value. Validation runs from the sign-up button or from the done/enter action on the
 * re-enter-password field, and it stops at the first failing check. Separately, leaving the
 * username or email field starts a background availability check whose result is handled on the
 * main thread. onCreate prefills the dial code from the network country and fades the form's rows
 * in one after another.
 */
package com.pelvevan.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.OnFocusChange;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pelvevan.android.R;
import com.pelvevan.android.api.ApiServices;
import com.pelvevan.android.api.requestmodel.UsernameRequest;
import com.pelvevan.android.api.requestmodel.VerifyAccountRequest;
import com.pelvevan.android.api.responsemodel.NumberDataResponse;
import com.pelvevan.android.api.responsemodel.StatusMessageResponse;
import com.pelvevan.android.base.BaseToolBarActivity;
import com.pelvevan.android.customview.RobotoEditText;
import com.pelvevan.android.dialogfragment.OTPDialogFragment;
import com.pelvevan.android.model.Countries;
import com.pelvevan.android.util.CountryCodeHelper;
import com.pelvevan.android.util.NetworkUtils;
import com.pelvevan.android.util.PrefsManager;
import com.pelvevan.android.util.ValidationUtils;
import com.pelvevan.android.util.ViewAnimations;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * The edit-phone callback lets the OTP dialog send the user back to the phone field.
 */
public class SignUpActivity extends BaseToolBarActivity
        implements OTPDialogFragment.OnEditPhoneListener {

    /**
     * Passed to logResponse as the tag for logged response bodies.
     */
    private static final Class TAG = SignUpActivity.class;
    /**
     * The view fields below are assigned by SignUpActivity_ViewBinding and hold null until that
     * binding has run.
     */
    @BindView(R.id.sv_sign_up) ScrollView mScrollView;
    @BindView(R.id.llParent) LinearLayout llParent;
    @BindView(R.id.et_sign_up_first_name) RobotoEditText mRobotoEditTextFirstName;
    @BindView(R.id.et_sign_up_last_name) RobotoEditText mRobotoEditTextLastName;
    @BindView(R.id.et_sign_up_username) RobotoEditText mRobotoEditTextUserName;
    @BindView(R.id.et_sign_up_email) RobotoEditText mRobotoEditTextEmail;
    @BindView(R.id.et_sign_up_confirm_email) RobotoEditText mRobotoEditTextConfirmEmail;
    @BindView(R.id.et_sign_up_country_code) RobotoEditText mRobotoEditTextCountryCode;
    @BindView(R.id.et_sign_up_phone) RobotoEditText mRobotoEditTextPhone;
    @BindView(R.id.et_sign_up_password) RobotoEditText mRobotoEditTextPassword;
    @BindView(R.id.et_sign_up_re_enter_password) RobotoEditText mRobotoEditTextReEnterPassword;

    /**
     * Explicit intent with no extras, used by other screens to open sign-up.
     */
    public static Intent createIntent(Context context) {
        return (new Intent(context, SignUpActivity.class));
    }

    @OnClick
    void onPrivacyPolicyClick() {
        // Appends "4" to the pages base URL; the page opens only when a network connection is
        // present.
        openPrivacyPolicy(ApiServices.getPagesUrl() + "4");
    }

    /**
     * Opens the given URL in the in-app web view under the privacy policy title, or shows the
     * no-connection snackbar when offline.
     */
    private void openPrivacyPolicy(String PRIVACY_POLICY) {
        if (NetworkUtils.isNetworkAvailable(this)) {
            openWebPage(PRIVACY_POLICY,
                    getString(R.string.settings_privacy_policy));
        } else {
            showSnackbar(R.string.default_no_internet_connection_message);
        }
    }

    @OnClick
    void onCountryCodeClick(View countryCodeView) {
        // The binding passes the clicked country-code field here, so the cast holds only while
        // that field is the sole view wired to this handler.
        CountryCodeHelper.showCountryCodeDialog(this, (RobotoEditText) countryCodeView);
    }

    @OnClick
    void onTermsAndConditionsClick() {
        // Same flow as the privacy link, but with "2" appended to the pages base URL.
        openTermsAndConditions(ApiServices.getPagesUrl() + "2");
    }

    private void openTermsAndConditions(String termsAndConditions) {
        if (NetworkUtils.isNetworkAvailable(this)) {
            openWebPage(termsAndConditions,
                    getString(R.string.settings_terms_and_conditions));
        } else {
            showSnackbar(R.string.default_no_internet_connection_message);
        }
    }

    private void openWebPage(String url, String title) {
        // Both legal links end here; WebviewActivity receives the URL and the toolbar title.
        launchIntent(WebviewActivity.createIntent(this, url, title));
    }

    @OnClick
    void onSignUpClick() {
        // validateForm both checks the form and, when every check passes, starts the network
        // sign-up, so this click is the main way into registration.
        validateForm();
    }

    /**
     * Checks fields from top to bottom and reacts only to the first failure, so the user sees one
     * message at a time. Example: first name filled and last name empty gives the fill-all-fields
     * message and shakes every empty field, not only the last name. Format and match failures
     * shake only the field at fault. When every branch passes, the raw field texts go to
     * checkNetworkAndSignUp without trimming.
     */
    private void validateForm() {

        // Clears errors left from the previous attempt; the country-code field is not in this
        // list.
        ValidationUtils.clearFieldErrors(mRobotoEditTextFirstName, mRobotoEditTextLastName,
                mRobotoEditTextUserName, mRobotoEditTextEmail, mRobotoEditTextConfirmEmail,
                mRobotoEditTextPhone, mRobotoEditTextPassword, mRobotoEditTextReEnterPassword);

        String firstName = mRobotoEditTextFirstName.getText().toString();
        String lastName = mRobotoEditTextLastName.getText().toString();
        String userName = mRobotoEditTextUserName.getText().toString();
        String email = mRobotoEditTextEmail.getText().toString();
        String countryCode = mRobotoEditTextCountryCode.getText().toString();
        String phone = mRobotoEditTextPhone.getText().toString();
        String password = mRobotoEditTextPassword.getText().toString();
        String reEnterPassword = mRobotoEditTextReEnterPassword.getText().toString();

        if (ValidationUtils.isEmpty(firstName)) {
            showMessageRes(R.string.validation_please_fill_all_the_field);
            shakeEmptyFields();
        } else if (ValidationUtils.isEmpty(lastName)) {
            showMessageRes(R.string.validation_please_fill_all_the_field);
            shakeEmptyFields();
        } else if (ValidationUtils.isEmpty(userName)) {
            showMessageRes(R.string.validation_please_fill_all_the_field);
            shakeEmptyFields();
        }else if(ValidationUtils.isEmpty(email)) {
            showMessageRes(R.string.validation_please_fill_all_the_field);
            shakeEmptyFields();
        }else if (!ValidationUtils.isValidEmail(email)) {
            showMessageRes(R.string.validation_please_enter_valid_email);
            ViewAnimations.animateShakeHorizontal(mRobotoEditTextEmail, 1_000L);
        } else if (ValidationUtils.isEmpty(mRobotoEditTextConfirmEmail.getText().toString())) {
            showMessageRes(R.string.validation_please_fill_all_the_field);
            shakeEmptyFields();
        } else if (!ValidationUtils.isValidEmail(mRobotoEditTextConfirmEmail.getText().toString())) {
            showMessageRes(R.string.validation_please_enter_valid_email);
            ViewAnimations.animateShakeHorizontal(mRobotoEditTextConfirmEmail, 1_000L);
        } else if (!email.equalsIgnoreCase(mRobotoEditTextConfirmEmail.getText().toString())){
            showMessageText(getString(R.string.confirm_email_id_is_not_match_with_email_id));
            ViewAnimations.animateShakeHorizontal(mRobotoEditTextConfirmEmail, 1_000L);
        } else if (ValidationUtils.isEmpty(countryCode)) {
            showMessageRes(R.string.validation_please_fill_all_the_field);
        }else if (ValidationUtils.isEmpty(phone)) {
            showMessageRes(R.string.validation_please_fill_all_the_field);
            shakeEmptyFields();
        } else if (ValidationUtils.isEmpty(password)) {
            showMessageRes(R.string.validation_please_fill_all_the_field);
            shakeEmptyFields();
        } else if (ValidationUtils.isInvalidPassword(password)) {
            showMessageRes(R.string.validation_please_enter_valid_password);
            ViewAnimations.animateShakeHorizontal(mRobotoEditTextPassword, 1_000L);
        } else if (ValidationUtils.isEmpty(reEnterPassword)) {
            showMessageRes(R.string.validation_please_fill_all_the_field);
            shakeEmptyFields();
        } else if (ValidationUtils.isInvalidPassword(reEnterPassword)) {
            showMessageRes(R.string.validation_please_enter_valid_password);
            ViewAnimations.animateShakeHorizontal(mRobotoEditTextReEnterPassword, 1_000L);
        } else if (!ValidationUtils.passwordsMatch(password, reEnterPassword)) {
            showMessageRes(R.string.validation_password_and_confirm_password_must_be_same);
            ViewAnimations.animateShakeHorizontal(mRobotoEditTextPassword, 1_000L);
            ViewAnimations.animateShakeHorizontal(mRobotoEditTextReEnterPassword, 1_000L);
        } else {
            // userName is passed last here, matching the parameter order of checkNetworkAndSignUp
            // rather than the field order.
            checkNetworkAndSignUp(firstName, lastName, email, phone, password, countryCode,
                    userName);
        }
    }

    // Shakes every form field that is still empty.
    public void shakeEmptyFields() {
        // The country code is not checked here, so that field never shakes.
        if (ValidationUtils.isEmpty(mRobotoEditTextFirstName.getText().toString())) {
           ViewAnimations.animateShakeHorizontal(mRobotoEditTextFirstName, 1_000L);
        }
        if (ValidationUtils.isEmpty(mRobotoEditTextLastName.getText().toString())) {
            ViewAnimations.animateShakeHorizontal(mRobotoEditTextLastName, 1_000L);
        }
        if (ValidationUtils.isEmpty(mRobotoEditTextUserName.getText().toString())) {
            ViewAnimations.animateShakeHorizontal(mRobotoEditTextUserName, 1_000L);
        }
        if (ValidationUtils.isEmpty(mRobotoEditTextEmail.getText().toString())) {
            ViewAnimations.animateShakeHorizontal(mRobotoEditTextEmail, 1_000L);
        }
        if (ValidationUtils.isEmpty(mRobotoEditTextConfirmEmail.getText().toString())) {
            ViewAnimations.animateShakeHorizontal(mRobotoEditTextConfirmEmail, 1_000L);
        }
        if (ValidationUtils.isEmpty(mRobotoEditTextPhone.getText().toString())) {
            ViewAnimations.animateShakeHorizontal(mRobotoEditTextPhone, 1_000L);
        }
        if (ValidationUtils.isEmpty(mRobotoEditTextPassword.getText().toString())) {
            ViewAnimations.animateShakeHorizontal(mRobotoEditTextPassword, 1_000L);
        }
        if (ValidationUtils.isEmpty(mRobotoEditTextReEnterPassword.getText().toString())) {
            ViewAnimations.animateShakeHorizontal(mRobotoEditTextReEnterPassword, 1_000L);
        }
    }

    /**
     * Nothing is sent while offline; the user gets the no-connection snackbar instead.
     */
    private void checkNetworkAndSignUp(String firstName, String lastName, String email,
                                       String phone, String password, String countryCode, String userName) {
        if (NetworkUtils.isNetworkAvailable(this)) {
            verifyMobileNumber(firstName, lastName, email, phone, password, countryCode, userName);
        } else {
            showSnackbar(R.string.default_no_internet_connection_message);
        }
    }

    /**
     * The form values are final so the async callback can forward them unchanged to the OTP
     * dialog.
     */
    private void verifyMobileNumber(final String firstName, final String lastName,
                                    final String email, final String phone,
                                    final String password, final String countryCode, final String userName) {
        // Progress is hidden at the start of both callbacks, so every way the call ends removes
        // it.
        showProgress();
        // The full number is the dial code joined directly to the phone text, e.g. "+1" and
        // "5551234" give "+15551234"; the phone is also sent on its own, trimmed.
        VerifyAccountRequest ab1 = new VerifyAccountRequest(countryCode + phone,email,userName,phone.trim());
        Call<JsonObject> call = ApiServices.createVerifyMobileService().verifyMobile(ab1);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                hideProgress();
                // Error responses carry no body
                if (response.body() != null) {
                    logResponse(TAG, response.body().toString());
                }
                // An HTTP success alone is not enough: the body's "status" string must equal "1"
                // before the OTP is stored and the dialog opens.
                if (response.isSuccessful()) {
                    if (response.body().get("status").getAsString().equals("1")) {
                        Gson gson = new Gson();
                        // The whole body is parsed again into the typed response to reach the
                        // nested OTP.
                        NumberDataResponse numberResponse = gson.fromJson(response.body().toString(), NumberDataResponse.class);
                        // Stored under the key "OTP" before the dialog is shown.
                        PrefsManager.getInstance(SignUpActivity.this).putString("OTP",numberResponse.getData().getOtp());
                        showOtpDialog(firstName, lastName, email, phone, password, countryCode, userName);
                    } else {
                        // Any other status shows the message from the body.
                        showMessageFromBody(response);
                    }
                } else {
                    // Non-2xx responses go to the shared error handler.
                    handleErrorResponse(response);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                hideProgress();
                // Every transport failure is reported as a lack of connection.
                showSnackbar(R.string.default_no_internet_connection_message);
            }
        });
    }

    private void showOtpDialog(String firstName, String lastName, String email, String phone,
                               String password, String countryCode, String userName) {
        // The dialog receives every form value and is added under its simple class name as the
        // tag.
        OTPDialogFragment.newInstance(firstName, lastName, email, phone, password, countryCode, userName)
                .show(getSupportFragmentManager(), OTPDialogFragment.class.getSimpleName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The up arrow is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mRobotoEditTextCountryCode.setText(getDefaultCountryCode());
        // Each filter array pairs AsciiInputFilter with a length cap: 30 for names, 40 for the
        // username and 16 for both passwords; the email and phone fields get no filters here.
        mRobotoEditTextFirstName.setFilters(
                new InputFilter[]{new AsciiInputFilter(), new InputFilter.LengthFilter(30)});
        mRobotoEditTextLastName.setFilters(
                new InputFilter[]{new AsciiInputFilter(), new InputFilter.LengthFilter(30)});
        mRobotoEditTextUserName.setFilters(
                new InputFilter[]{new AsciiInputFilter(), new InputFilter.LengthFilter(40)});
        mRobotoEditTextPassword.setFilters(
                new InputFilter[]{new AsciiInputFilter(), new InputFilter.LengthFilter(16)});
        mRobotoEditTextReEnterPassword.setFilters(
                new InputFilter[]{new AsciiInputFilter(), new InputFilter.LengthFilter(16)});
        // Lets an enter key or the keyboard's done action on the last field submit the form.
        mRobotoEditTextReEnterPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    validateForm();
                }
                // Returning false does not consume the event, so the default editor action still
                // runs.
                return false;
            }
        });
        animateChildrenIn();
    }

    /**
     * Staggers every direct child of llParent: the first gets delay 500 and each next one 100
     * more, so the fifth row gets 900.
     */
    private void animateChildrenIn() {
        int nextAnimationDelay = 500;
        for (int i = 0; i < llParent.getChildCount(); i++) {
            ViewAnimations.animateFadeSlideIn(this, llParent.getChildAt(i), nextAnimationDelay);
            nextAnimationDelay += 100;
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_sign_up;
    }

    @Override
    protected int getMenuResId() {
        return 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // finishWithResultOk closes the screen, and the item is still passed on to the
            // superclass.
            finishWithResultOk();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Upper-cases the network country ISO code, so "us" becomes "US", then returns the dial code
     * of the first matching entry in the helper's country list.
     */
    private String getDefaultCountryCode() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String simCountry = telephonyManager.getNetworkCountryIso().toUpperCase();
        for (Countries.Country country : CountryCodeHelper.getCountryCodes(this)) {
            if (country.getCode().equals(simCountry)) {
                return country.getDialCode();
            }
        }
        // Fall back to +1 when the network country is not listed
        return "+1";
    }

    @Override
    public void editPhoneNumber() {
        // Called from the OTP dialog to put the user back on the phone field.
        mRobotoEditTextPhone.requestFocus();
    }
    @OnFocusChange
    public void onUserNameFocusChange() {
        // Acts only when the field has just lost focus and holds text; gaining focus does nothing.
        if (!mRobotoEditTextUserName.hasFocus() && !TextUtils.isEmpty(mRobotoEditTextUserName.getText().toString())){
            checkUserNameAvailability(mRobotoEditTextUserName,mRobotoEditTextUserName.getText().toString());
        }
    }

    @OnClick
    void onFeedbackClick() {
        launchIntent(FeedBackActivity.createIntent(this));
    }
    @OnFocusChange
    public void onEmailFocusChange() {
        // On blur, an invalid email is reported at once; a valid one goes through the same
        // availability request used for usernames.
        if (!mRobotoEditTextEmail.hasFocus() && !TextUtils.isEmpty(mRobotoEditTextEmail.getText().toString())){
            if (ValidationUtils.isValidEmail(mRobotoEditTextEmail.getText().toString())) {
                checkUserNameAvailability(mRobotoEditTextEmail, mRobotoEditTextEmail.getText().toString());
            }else {
                showMessageRes(R.string.validation_please_enter_valid_email);
                ViewAnimations.animateShakeHorizontal(mRobotoEditTextEmail, 1_000L);
            }
        }
    }
    @OnFocusChange
    public void onConfirmEmailFocusChange() {
        // Compares with the email field only when that field has text, ignoring case as
        // validateForm does; the confirm field sends no server request.
        if (!mRobotoEditTextConfirmEmail.hasFocus() && !TextUtils.isEmpty(mRobotoEditTextConfirmEmail.getText().toString())){
            if (ValidationUtils.isValidEmail(mRobotoEditTextConfirmEmail.getText().toString())) {
                if (!TextUtils.isEmpty(mRobotoEditTextEmail.getText().toString())){
                    if (!mRobotoEditTextEmail.getText().toString().equalsIgnoreCase(mRobotoEditTextConfirmEmail.getText().toString())){
                        showMessageRes(R.string.confirm_email_id_is_not_match_with_email_id);
                        ViewAnimations.animateShakeHorizontal(mRobotoEditTextConfirmEmail, 1_000L);
                    }
                }

            }else {
                showMessageRes(R.string.validation_please_enter_valid_email);
                ViewAnimations.animateShakeHorizontal(mRobotoEditTextConfirmEmail, 1_000L);
            }
        }
    }

    /**
     * Checks the value against the server off the main thread. The first map builds the request,
     * the second runs it synchronously on the io scheduler, and the response comes back on the
     * main thread. There a status of "0" shows the server message and shakes the field passed in.
     * The username and email fields share this path; only the value and the field to shake differ.
     */
    private void checkUserNameAvailability(EditText editText, String value) {
        if (!TextUtils.isEmpty(value)){
            Observable.just(value).map(
                    new Func1<String, Call<JsonObject>>() {
                        @Override
                        public Call<JsonObject> call(String value) {
                            return buildVerifyUserNameCall(value);
                        }
                        public Call<JsonObject> buildVerifyUserNameCall(String value) {
                            UsernameRequest usernameRequest = new UsernameRequest();
                            usernameRequest.setUsername(value);
                            return ApiServices.createVerifyUserNameService().verifyUserName(usernameRequest);
                        }
                    }).map(
                    new Func1<Call<JsonObject>, Response<JsonObject>>() {
                        @Override
                        public Response<JsonObject> call(Call<JsonObject> call) {
                            return executeVerifyUserNameCall(call);
                        }

                        public Response<JsonObject> executeVerifyUserNameCall(Call<JsonObject> call) {
                            Response<JsonObject> response = null;
                            try {
                                // execute blocks, which is why the chain subscribes on
                                // Schedulers.io().
                                response = call.execute();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            return response;
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Object>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onNext(Object response) {
                            handleUserNameResponse((Response<JsonObject>)response);
                        }

                        public void handleUserNameResponse(Response<JsonObject> response) {
                            // Failed or null responses produce no feedback; only a 2xx body with
                            // status "0" does.
                            if (response != null && response.isSuccessful()){
                                Gson gson = new Gson();
                                StatusMessageResponse statusResponse2 = gson.fromJson(response.body().toString(), StatusMessageResponse.class);
                                if (statusResponse2.getStatus().equals("0")) {
                                    showMessageText(statusResponse2.getMessage());
                                    ViewAnimations.animateShakeHorizontal(editText, 1_000L);
                                }
                            }
                        }
                    });
        }

    }
}
