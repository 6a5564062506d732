package com.pelvevan.android.base;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.TextUtils;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelvevan.android.R;
import com.pelvevan.android.api.ErrorBodyParser;
import com.pelvevan.android.api.responsemodel.LoginResponse;
import com.pelvevan.android.contact.ContactStore;
import com.pelvevan.android.contact.ViaContactStore;
import com.pelvevan.android.fcm.FirebaseTokenManager;
import com.pelvevan.android.util.AlertDialogHelper;
import com.pelvevan.android.util.PrefsManager;
import com.pelvevan.android.util.TagLogger;

import retrofit2.Response;

/**
 * Base of every screen. It sets the layout from getLayoutResId() and binds it, and carries the
 * helpers that screens and their fragments share: progress, messages, server error display,
 * navigation, dialogs and the signed-in user's details from the stored "LoginResponse".
 */
public abstract class BaseAppCompatActivity extends AppCompatActivity {

    private ProgressDialog mProgressDialog;

    protected abstract int getLayoutResId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        ButterKnife.bind(this);
    }

    public void showProgress() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.default_progress_message));
            mProgressDialog.setCancelable(false);
        }
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    public void hideProgress() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * A snackbar at the bottom of the screen.
     */
    public void showMessage(String message) {
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
    }

    public void showSnackbar(int messageRes) {
        showMessage(getString(messageRes));
    }

    /**
     * A toast.
     */
    public void showMessageText(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showMessageRes(int messageRes) {
        showMessageText(getString(messageRes));
    }

    /**
     * For a successful reply whose status is not "1": shows the reply's "message".
     */
    public void showMessageFromBody(Response<JsonObject> response) {
        JsonElement message = response.body().get("message");
        if (message != null && !message.isJsonNull()) {
            showMessage(message.getAsString());
        } else {
            showSnackbar(R.string.default_something_went_wrong);
        }
    }

    /**
     * For a reply with an error code: shows the error description the server sent.
     */
    public void handleErrorResponse(Response<JsonObject> response) {
        String description = ErrorBodyParser.parseErrorResponse(response).getErrorDescription();
        if (!TextUtils.isEmpty(description)) {
            showMessage(description);
        } else {
            showSnackbar(R.string.default_something_went_wrong);
        }
    }

    /**
     * Logs a server reply.
     */
    public void logResponse(Class c, String message) {
        new TagLogger(c).debug(message);
    }

    /**
     * Logs a request.
     */
    public void logRequest(Class c, String message) {
        new TagLogger(c).info(message);
    }

    /**
     * Logs a reply from another service (the social screens' Graph replies).
     */
    public void logServiceReply(Class c, String message) {
        new TagLogger(c).debug(message);
    }

    public void launchIntent(Intent intent) {
        startActivity(intent);
    }

    public void launchIntentForResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    /**
     * Starts the screen as the only one in a new task; finishCurrent also finishes this one.
     */
    public void launchIntentClearing(Intent intent, boolean finishCurrent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        if (finishCurrent) {
            finish();
        }
    }

    public void finishWithResultOk() {
        setResult(RESULT_OK);
        finish();
    }

    public void finishWithResultOk(Intent data) {
        setResult(RESULT_OK, data);
        finish();
    }

    public void finishWithResultCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void showDialogFragment(AppCompatDialogFragment dialogFragment) {
        dialogFragment.show(getSupportFragmentManager(), dialogFragment.getClass().getSimpleName());
    }

    /**
     * Shows the dialog with the fragment as its target, so that the dialog can report back to it
     * through getTargetFragment().
     */
    public void showDialogFragmentForResult(Fragment fragment, AppCompatDialogFragment dialogFragment, int requestCode) {
        dialogFragment.setTargetFragment(fragment, requestCode);
        showDialogFragment(dialogFragment);
    }

    public void showChoiceDialog(int titleRes, int messageRes,
                                 int positiveRes, DialogInterface.OnClickListener positiveListener,
                                 int negativeRes, DialogInterface.OnClickListener negativeListener) {
        AlertDialogHelper.getInstance().showDialog(this, getString(titleRes), getString(messageRes),
                getString(positiveRes), positiveListener, getString(negativeRes), negativeListener);
    }

    /**
     * Removes the stored login and every other preference (with the push token, so that a new one
     * is issued and stored for the next sign-in), empties the local contact stores and returns to
     * the sign-in screen as a new task.
     */
    public void logoutWithCleanup() {
        FirebaseTokenManager.deleteTokenAndNotify(this, null);
        ContactStore.create(this).clearAll();
        ViaContactStore.create(this).clearAll();
        // The launcher is the sign-in screen.
        launchIntentClearing(getPackageManager().getLaunchIntentForPackage(getPackageName()), true);
    }

    private LoginResponse.UserProfile getUserProfile() {
        LoginResponse loginResponse = new Gson().fromJson(
                PrefsManager.getInstance(this).getString("LoginResponse"), LoginResponse.class);
        return loginResponse == null ? null : loginResponse.getData();
    }

    // The getters below read the signed-in user's details; all return "" when no user is
    // signed in.

    /**
     * The signed-in user's id, sent as user_id in requests.
     */
    public String getSignedInUserId() {
        LoginResponse.UserProfile profile = getUserProfile();
        return profile == null ? "" : profile.getUserId();
    }

    /**
     * The signed-in user's name, "first last".
     */
    public String getFullName() {
        LoginResponse.UserProfile profile = getUserProfile();
        return profile == null ? "" : profile.getFirstName() + " " + profile.getLastName();
    }

    /**
     * The URL of the signed-in user's profile image.
     */
    public String getProfileImage() {
        LoginResponse.UserProfile profile = getUserProfile();
        return profile == null ? "" : profile.getProfileImage();
    }

    /**
     * The signed-in user's default phone number, "country code number", e.g. "+44 7700900123".
     */
    public String getPrimaryPhone() {
        LoginResponse.UserProfile profile = getUserProfile();
        LoginResponse.Phone phone = profile == null ? null : LoginResponse.defaultPhone(profile.getPhones());
        if (phone == null) return "";
        return TextUtils.isEmpty(phone.getCountryCode())
                ? phone.getMoreValue() : phone.getCountryCode() + " " + phone.getMoreValue();
    }

    /**
     * The signed-in user's default email address.
     */
    public String getPrimaryEmail() {
        LoginResponse.UserProfile profile = getUserProfile();
        return profile == null ? "" : profile.getEmail();
    }

    /**
     * The signed-in user's username.
     */
    public String getUserName() {
        LoginResponse.UserProfile profile = getUserProfile();
        return profile == null ? "" : profile.getUsername();
    }

    /**
     * The signed-in user's auto-update flag, "1" or "0".
     */
    public String getIsAutoUpdateOn() {
        LoginResponse.UserProfile profile = getUserProfile();
        return profile == null ? "" : profile.getIsAutoUpdateOn();
    }

    /**
     * The signed-in user's notification flag, "1" or "0".
     */
    public String getIsNotificationOn() {
        LoginResponse.UserProfile profile = getUserProfile();
        return profile == null ? "" : profile.getIsNotificationOn();
    }
}
