/*
 * Serves two recovery flows from one screen, password reset and digital id recovery, chosen by an
 * intent extra that the two factory methods set. In onCreate, configureTitle reads that extra,
 * sets the toolbar title and sets isPasswordMode, which sendRecoveryRequest later uses to pick the
 * endpoint. Submitting, by the button or the keyboard's enter or done action, validates the email,
 * checks connectivity and sends the request. A status of "1" shows the server's message and exits
 * through finishWithResultOk. Other statuses and HTTP errors are shown, and the screen stays open.
 */
package com.pelvevan.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pelvevan.android.R;
import com.pelvevan.android.api.requestmodel.EmailRequest;
import com.pelvevan.android.api.responsemodel.StatusMessageResponse;
import com.pelvevan.android.api.services.ForgotPasswordOrDigitalIdService;
import com.pelvevan.android.base.BaseToolBarActivity;
import com.pelvevan.android.customview.RobotoEditText;
import com.pelvevan.android.util.NetworkUtils;
import com.pelvevan.android.util.ValidationUtils;
import com.pelvevan.android.util.ViewAnimations;
import com.pelvevan.android.api.ApiServices;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForgotPasswordActivity extends BaseToolBarActivity {
    private static final Class TAG = ForgotPasswordActivity.class;

    @BindView(R.id.et_forgot_password_email_id)
    RobotoEditText mRobotoEditTextEmailId;
    @BindView(R.id.llParent)
    LinearLayout llParent;

    /**
     * Starts in password mode. configureTitle resets it from the intent extra in onCreate, before
     * any submit can happen.
     */
    private boolean isPasswordMode = true;

    public static Intent createPasswordIntent(Context context) {
        Intent intent = new Intent(context, ForgotPasswordActivity.class);
        intent.putExtra("forgot_password_or_digital_id", "forgot_password");
        return intent;
    }

    /**
     * "forgot_digital_id" is the only value that configureTitle maps to digital id mode. Any other
     * value keeps password mode.
     */
    public static Intent createDigitalIdIntent(Context context) {
        Intent intent = new Intent(context, ForgotPasswordActivity.class);
        intent.putExtra("forgot_password_or_digital_id", "forgot_digital_id");
        return intent;
    }

    @OnClick
    void onSendRecoveryEmailClick() {
        attemptPasswordRecovery();
    }

    private void attemptPasswordRecovery() {
        // A previous error is cleared first, so a corrected email does not keep showing the old
        // message.
        ValidationUtils.clearFieldErrors(mRobotoEditTextEmailId);
        String emailAddress = mRobotoEditTextEmailId.getText().toString().trim();
        // Emptiness is checked before format, so a blank field gets the "please enter" message
        // rather than the "valid email" one.
        if (ValidationUtils.isEmpty(emailAddress)) {
            ValidationUtils.showError(mRobotoEditTextEmailId,
                    getString(R.string.validation_please_enter_email_id));
            ViewAnimations.animateShakeHorizontal(mRobotoEditTextEmailId, 1000L);
        } else if (!ValidationUtils.isValidEmail(emailAddress)) {
            ValidationUtils.showError(mRobotoEditTextEmailId,
                    getString(R.string.validation_please_enter_valid_email));
            ViewAnimations.animateShakeHorizontal(mRobotoEditTextEmailId, 1000L);
        } else {
            requestRecovery(emailAddress);
        }
    }

    private void requestRecovery(String email) {
        if (NetworkUtils.isNetworkAvailable(this)) {
            sendRecoveryRequest(email);
        } else {
            showSnackbar(R.string.default_no_internet_connection_message);
        }
    }


    private void sendRecoveryRequest(String email) {
        showProgress();
        ForgotPasswordOrDigitalIdService forgotPasswordOrDigitalIdService = ApiServices.createForgotPasswordOrDigitalIdService();
        Call<JsonObject> serviceCall;
        // Password mode wraps the email in an EmailRequest, while digital id mode passes the bare
        // string.
        if (isPasswordMode) {
            serviceCall = forgotPasswordOrDigitalIdService.forgotPassword(new EmailRequest(email));
        } else {
            serviceCall = forgotPasswordOrDigitalIdService.forgotDigitalId(email);
        }

        serviceCall.enqueue(new Callback<JsonObject>() {

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                hideProgress();
                if (response.isSuccessful()) {
                    logResponse(TAG, response.body().toString());
                    // Only a status of "1" counts as success. Other statuses show the body's
                    // message, and a non-2xx response goes to handleErrorResponse.
                    if (response.body().get("status").getAsString().equals("1")) {
                        StatusMessageResponse responseData = new Gson().fromJson(response.body().toString(), StatusMessageResponse.class);
                        showMessageText(responseData.getMessage());
                        finishWithResultOk();
                    } else {
                        showMessageFromBody(response);
                    }
                } else {
                    handleErrorResponse(response);
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Any transport failure is reported as lost connectivity.
                hideProgress();
                showSnackbar(R.string.default_no_internet_connection_message);
            }
        });
    }


    @OnClick
    void onCreateNewAccountClick() {
        Intent intent = SignUpActivity.createIntent(this);
        launchIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // This must run before the user can submit, so that isPasswordMode matches the extra the
        // screen was opened with.
        configureTitle();
        animateChildren();
        mRobotoEditTextEmailId.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if ((keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        || (i == EditorInfo.IME_ACTION_DONE)) {
                    attemptPasswordRecovery();
                }
                return false;
            }
        });
    }

    private void configureTitle() {
        if (getIntent() != null) {
            String forgotPasswordOrDigitalId = getIntent().getStringExtra("forgot_password_or_digital_id");
            String title = getString(R.string.title_activity_forgot_password);
            isPasswordMode = true;
            if (forgotPasswordOrDigitalId.equals("forgot_digital_id")) {
                title = getString(R.string.title_activity_forgot_digital_id);
                isPasswordMode = false;
            }
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(title);
            }
        }
    }


    private void animateChildren() {
        int delay = 500;
        for (int i = 0; i < llParent.getChildCount(); i++) {
            ViewAnimations.animateFadeSlideIn(this, llParent.getChildAt(i), delay);
            delay += 100;
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_forgot_password;
    }


    @Override
    protected int getMenuResId() {
        return 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            // Up exits through finishWithResultOk, the same call used after a successful request.
            finishWithResultOk();
        }
        return super.onOptionsItemSelected(item);
    }
}
