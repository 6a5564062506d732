/*
 * Signs a user in either with a username-or-email and password or through a Facebook login, then
 * stores the server's login response in preferences and opens the next screen. The password path
 * runs from the sign-in button or the keyboard's Done/Enter action through attemptLogin, which
 * validates the fields and checks connectivity, into login, which posts the credentials together
 * with the cached push token. The Facebook path runs from onFacebookSignInClicked to the callback
 * registered in initFacebookCallback, which gets results through onActivityResult, then through
 * requestFacebookProfile into socialLogin. Both successful paths set the "login_type_social" flag,
 * save the response, and replace the task with HomeActivity or ContactDatabaseSyncActivity,
 * depending on the "is_first_after_login" preference.
 */
package com.pelvevan.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pelvevan.android.R;
import com.pelvevan.android.api.ApiServices;
import com.pelvevan.android.api.requestmodel.SocialLoginRequest;
import com.pelvevan.android.api.responsemodel.LoginResponse;
import com.pelvevan.android.api.responsemodel.StatusMessageResponse;
import com.pelvevan.android.base.BaseToolBarActivity;
import com.pelvevan.android.customview.RobotoEditText;
import com.pelvevan.android.fcm.FirebaseTokenManager;
import com.pelvevan.android.util.NetworkUtils;
import com.pelvevan.android.util.PrefsManager;
import com.pelvevan.android.util.ValidationUtils;
import com.pelvevan.android.util.ViewAnimations;

import java.util.Arrays;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignInActivity extends BaseToolBarActivity {

    /**
     * Gives the log tag and is passed to logResponse in both network callbacks.
     */
    private static final Class activityClass = SignInActivity.class;

    /**
     * SignInActivity_ViewBinding assigns this field directly from the layout, so it must stay
     * non-private for that class to write it.
     */
    @BindView(R.id.et_sign_in_username_or_email)
    RobotoEditText mRobotoEditTextEmailId;

    @BindView(R.id.et_sign_in_password)
    RobotoEditText mRobotoEditTextPassword;
    @BindView(R.id.llParent)
    LinearLayout llParent;
    /**
     * Created in initFacebookCallback during onCreate, and fed by onActivityResult so that
     * Facebook login results reach the registered callback.
     */
    private CallbackManager callbackManager;

    public static Intent getStartIntent(Context context) {
        return new Intent(context, SignInActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // animateChildren and the listener below dereference the bound views, so those views must
        // already be assigned by this point.
        super.onCreate(savedInstanceState);
        animateChildren();
        initFacebookCallback();
        mRobotoEditTextPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Fires on a hardware Enter key event or on the soft keyboard's Done action. The
                // event argument can be null for editor actions, hence the null check.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
                        (actionId == EditorInfo.IME_ACTION_DONE)) {
                    attemptLogin();
                }
                // Returning false leaves the action unconsumed, so the system's default handling
                // for it still runs.
                return false;
            }
        });
    }

    private void animateChildren() {
        // Staggers the entrance of each child of llParent: with four children the delays passed
        // are 500, 600, 700 and 800.
        int delay = 500;
        for (int i = 0; i < llParent.getChildCount(); i++) {
            ViewAnimations.animateFadeSlideIn(this, llParent.getChildAt(i), delay);
            delay = delay + 100;
        }
    }

    @OnClick(R.id.btn_sign_in_sign_in)
    void onSignInClick() {
        attemptLogin();
    }


    private void attemptLogin() {
        // Errors left from a previous attempt are cleared first, so only the field failing this
        // attempt shows one.
        ValidationUtils.clearFieldErrors(mRobotoEditTextEmailId, mRobotoEditTextPassword);

        String emailId = mRobotoEditTextEmailId.getText().toString();
        String password = mRobotoEditTextPassword.getText().toString();

        // Checks run in order and stop at the first failure: an empty identifier, then an empty
        // password, then the password format. The network is checked only after every field
        // passes, and a failing field is shaken.
        if (ValidationUtils.isEmpty(emailId)) {
            ValidationUtils.showError(mRobotoEditTextEmailId, getString(R.string.validation_please_enter_valid_username_or_email));
            ViewAnimations.animateShakeHorizontal(mRobotoEditTextEmailId, 1000L);
        } else if (ValidationUtils.isEmpty(password)) {
            ValidationUtils.showError(mRobotoEditTextPassword, getString(R.string.validation_please_enter_password));
            ViewAnimations.animateShakeHorizontal(mRobotoEditTextPassword, 1000L);
        } else if (ValidationUtils.isInvalidPassword(password)) {
            ValidationUtils.showError(mRobotoEditTextPassword, getString(R.string.validation_please_enter_valid_password));
            ViewAnimations.animateShakeHorizontal(mRobotoEditTextPassword, 1000L);
        } else if (NetworkUtils.isNetworkAvailable(this)) {
            login(emailId, password);
        } else {
            showSnackbar(R.string.default_no_internet_connection_message);
        }
    }

    private void login(String emailId, String password) {
        // A missing push token aborts the request with a generic message. getFirebaseToken also
        // starts a refresh in that case, so a later attempt may find a token.
        if (TextUtils.isEmpty(getFirebaseToken())) {
            showMessageText("Something went wrong Please try again");
        } else {
            showProgress();

            // Sends the identifier, the password, device type "2" and the token. Retrofit delivers
            // the callbacks on the main thread, so the UI calls inside them are allowed.
            ApiServices.createCheckLoginService().checkLogin(emailId, password, String.valueOf(2), getFirebaseToken()).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    // Progress is hidden before any branching, so it clears on every outcome,
                    // including error bodies.
                    hideProgress();

                    if (response.isSuccessful()) {
                        logResponse(activityClass, response.body().toString());

                        // HTTP success alone is not enough: the body's "status" must equal "1".
                        // For any other value, showMessageFromBody shows the server's message.
                        if (response.body().get("status").getAsString().equals("1")) {

                            // Marks the session as password-based; socialLogin stores true here
                            // instead.
                            PrefsManager.getInstance(SignInActivity.this).putBoolean("login_type_social", false);
                            // The raw body is parsed as LoginResponse and then re-serialized by
                            // saveLoginResponse, so only the fields LoginResponse maps are kept.
                            LoginResponse data = new Gson().fromJson(response.body().toString(), LoginResponse.class);
                            saveLoginResponse(data);
                            // When "is_first_after_login" is set the user goes straight home,
                            // otherwise to the contact sync screen first. Both use CLEAR_TASK, so
                            // Back does not return to sign-in.
                            if (PrefsManager.getInstance(SignInActivity.this).getBoolean("is_first_after_login")) {
                                Intent intent = HomeActivity.getStartIntent(SignInActivity.this);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                launchIntentClearing(intent, true);
                            } else {
                                Intent intent = ContactDatabaseSyncActivity.createIntent(SignInActivity.this);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                launchIntentClearing(intent, true);
                            }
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
                    // Covers transport failures and bodies that cannot be converted; no server
                    // message is available in these cases.
                    showMessageText("Something went wrong Please try again");
                }
            });
        }
    }

    /**
     * Returns the cached token as it is, possibly null or empty. When the token is missing it only
     * starts a refresh and does not wait for it, so the current caller still sees no token.
     */
    private String getFirebaseToken() {
        String token = PrefsManager.getInstance(this).getString("FirebaseCloudMessagingToken");

        if (TextUtils.isEmpty(token)) {
            FirebaseTokenManager.refreshTokenAndNotify(null);
        }

        return token;
    }

    private void saveLoginResponse(LoginResponse data) {
        // Stored as JSON under "LoginResponse", replacing any value saved earlier.
        PrefsManager.getInstance(this).putString("LoginResponse", new Gson().toJson(data));
    }

    @OnClick(R.id.tv_sign_in_create_new_account)
    void onCreateNewAccountClick() {
        launchIntent(SignUpActivity.createIntent(this));
    }

    @OnClick(R.id.tv_sign_in_forgot_password)
    void onForgotPasswordClick() {
        launchIntent(ForgotPasswordActivity.createPasswordIntent(this));
    }

    @OnClick(R.id.tv_sign_in_forgot_digital_id)
    void onForgotDigitalIdClick() {
        launchIntent(ForgotPasswordActivity.createDigitalIdIntent(this));
    }

    @OnClick(R.id.tv_sign_in_feedback)
    void onFeedbackClick() {
        launchIntent(FeedBackActivity.createIntent(this));
    }

    @OnClick(R.id.tv_sign_in_privacy_policy)
    void onPrivacyPolicyClick() {
        // The pages base URL is suffixed with "4" here and with "2" for terms, and the result
        // opens in WebviewActivity with a localized title.
        openPrivacyPolicy(ApiServices.getPagesUrl() + "4");
    }

    private void openPrivacyPolicy(String url) {
        // Connectivity is checked first, so an offline user gets the snackbar instead of a
        // launched web view.
        if (NetworkUtils.isNetworkAvailable(this)) {
            openWebView(url, getString(R.string.settings_privacy_policy));
        } else {
            showSnackbar(R.string.default_no_internet_connection_message);
        }
    }

    @OnClick(R.id.tv_sign_in_terms_and_conditions)
    void onTermsAndConditionsClick() {
        openTermsAndConditions(ApiServices.getPagesUrl() + "2");
    }

    private void openTermsAndConditions(String url) {
        if (NetworkUtils.isNetworkAvailable(this)) {
            openWebView(url, getString(R.string.settings_terms_and_conditions));
        } else {
            showSnackbar(R.string.default_no_internet_connection_message);
        }
    }

    private void openWebView(String url, String title) {
        launchIntent(WebviewActivity.createIntent(this, url, title));
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_sign_in;
    }

    @Override
    protected int getMenuResId() {
        return 0;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding here is how LoginManager's result reaches the FacebookCallback registered in
        // initFacebookCallback. The null check covers a result arriving before that manager
        // exists.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        // A result for request code 121 re-runs the password login with the current field
        // contents, whatever resultCode is.
        if (requestCode == 121) {
            attemptLogin();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fields are emptied on every resume, including returns from the sign-up, forgot-password
        // and web view screens. onActivityResult is delivered before onResume, so the re-login for
        // code 121 reads the fields before this clears them.
        mRobotoEditTextEmailId.setText("");
        mRobotoEditTextPassword.setText("");
    }

    //Handle facebook callback
    private void initFacebookCallback() {
        // A fresh CallbackManager for each activity instance; registering it on the LoginManager
        // singleton routes login results to the callback below.
        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // After success the new token is current, which requestFacebookProfile relies on
                // when it reads AccessToken.getCurrentAccessToken.
                Log.d(activityClass.getSimpleName(), "onSuccess() called with: loginResult = [" + loginResult + "]");
                requestFacebookProfile();
            }

            // Cancelling does nothing, and the user stays on the form.
            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException e) {
                Log.d(activityClass.getSimpleName(), "onError() called with: error = [" + e + "]");
                // On authorization errors, any current token is dropped and the login dialog
                // starts again. Other errors are only logged.
                if (e instanceof FacebookAuthorizationException) {
                    if (AccessToken.getCurrentAccessToken() != null) {
                        LoginManager.getInstance().logOut();
                    }
                    LoginManager.getInstance().logInWithReadPermissions(SignInActivity.this, Arrays.asList("public_profile, email"));
                }
            }
        });
    }


    private void requestFacebookProfile() {
        // Asks the Graph API for the current user's profile fields set below. The callback runs
        // when the async request completes and hands the JSON object to socialLogin.
        final GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        Log.d(activityClass.getSimpleName(), "onCompleted() called with: object = [" + object + "], response = [" + response + "]");
                        socialLogin(object);
                    }
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id, name, first_name, last_name, email, picture.type(large)");
        request.setParameters(parameters);
        request.executeAsync();
    }

    private void socialLogin(final JSONObject profile) {
        // Connectivity is checked again because the Facebook dialog and the profile request took
        // time since the click.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showMessage(getString(R.string.no_internet_message));
            return;
        }

        SocialLoginRequest params = new SocialLoginRequest();

        // Uses the same device type and token as the password login, but unlike login an empty
        // token does not stop this request. optString yields an empty string when the profile has
        // no email.
        params.setDeviceType(String.valueOf(2));
        params.setDeviceToken(getFirebaseToken());
        params.setEmail(profile.optString("email"));

        showProgress();

        ApiServices.createSocialLoginCheckService().socialLoginCheck(params).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                hideProgress();
                if (response.isSuccessful()) {
                    logResponse(activityClass, response.body().toString());

                    // Parsed first as StatusMessageResponse to branch on the status, and parsed
                    // again as LoginResponse only for status "1".
                    StatusMessageResponse data = new Gson().fromJson(response.body().toString(), StatusMessageResponse.class);

                    if (data.getStatus().equals("1")) {
                        PrefsManager.getInstance(SignInActivity.this).putBoolean("login_type_social", true);
                        LoginResponse data2 = new Gson().fromJson(response.body().toString(), LoginResponse.class);
                        saveLoginResponse(data2);
                        if (PrefsManager.getInstance(SignInActivity.this).getBoolean("is_first_after_login")) {
                            Intent intent = HomeActivity.getStartIntent(SignInActivity.this);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            launchIntentClearing(intent, true);
                        } else {
                            Intent intent = ContactDatabaseSyncActivity.createIntent(SignInActivity.this);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            launchIntentClearing(intent, true);
                        }
                    } else if (data.getStatus().equals("2")) {
                        // Status "2" opens FacebookSignUpActivity with the Facebook profile
                        // through a plain startActivity, so sign-in stays in the back stack.
                        startActivity(FacebookSignUpActivity.createIntent(SignInActivity.this, profile));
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
                showMessageText("Something went wrong Please try again");
            }
        });
    }


    @OnClick(R.id.btn_facebook_sign_in)
    void onFacebookSignInClicked() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showMessage(getString(R.string.no_internet_message));
            return;
        }
        // Any existing token is logged out first, so the login dialog always runs again; its
        // result arrives through onActivityResult.
        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut();
        }
        LoginManager.getInstance().logInWithReadPermissions(SignInActivity.this, Arrays.asList("public_profile, email"));
    }
}
