/*
 * Base for support-library fragments that inflate a subclass layout, bind views with ButterKnife
 * and pass every UI, logging, profile and navigation call through to the host activity. The
 * activity is captured in onAttach, so all helpers need the fragment to be attached first. The
 * profile getters only read what the activity returns; nothing is cached here, so each call asks
 * the activity again.
 */
package com.pelvevan.android.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.google.gson.JsonObject;

import retrofit2.Response;

public abstract class BaseFragment extends Fragment {

    protected abstract int getLayoutId();

   private BaseAppCompatActivity activity;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Passing container with attachToRoot false lets the root's layout params be built for the
        // parent while leaving the actual attaching to the fragment manager.
        View rootView = inflater.inflate(getLayoutId(), container,
                false);
        ButterKnife.bind(this, rootView);
        return rootView;
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // ClassCastException here if the host is not a BaseAppCompatActivity; before this line
        // runs, each helper throws NullPointerException.
        this.activity = (BaseAppCompatActivity) context;
    }
    protected void startActivityWith(Intent intent)
    {
        activity.launchIntent(intent);
    }
    protected void logoutWithCleanup()
    {
        activity.logoutWithCleanup();
    }
    public void showMessage(int messageRes)
    {
        activity.showSnackbar(messageRes);
    }
    public void showMessage(String message)
    {
        activity.showMessage(message);
    }
    protected String getUserId()
    {
        return activity.getSignedInUserId();
    }
    protected String getPrimaryPhone() {
        return activity.getPrimaryPhone();
    }
    protected String getFullName() {
        return activity.getFullName();
    }

    protected String getProfileImage() {
        return activity.getProfileImage();
    }

    protected String getPrimaryEmail() {
        return activity.getPrimaryEmail();
    }

    protected String getUserName() {
        return activity.getUserName();
    }

    /**
     * Comes back as a String, as the activity gives it, not as a boolean; the same holds for
     * getIsNotificationOn.
     */
    protected String getIsAutoUpdateOn() {
        return activity.getIsAutoUpdateOn();
    }

    protected String getIsNotificationOn() {
        return activity.getIsNotificationOn();
    }

    protected void showLoading()
    {
        activity.showProgress();
    }
    protected void hideLoading()
    {
        activity.hideProgress();
    }
    /**
     * The class and id are handed to the activity unchanged, as in logRequest and logServiceReply.
     */
    protected void logResponse(Class c, String id)
    {
        activity.logResponse(c, id);
    }
    protected void logRequest(Class c, String id)
    {
        activity.logRequest(c, id);
    }
    protected void logServiceReply(Class c, String id)
    {
        activity.logServiceReply(c, id);
    }
    protected void handleError(Response<JsonObject> response)
    {
        activity.handleErrorResponse(response);
    }
    public void handleResponse(Response<JsonObject> response)
    {
        activity.showMessageFromBody(response);
    }
    /**
     * showError goes to the activity's showMessageText, whereas showMessage(String) goes to its
     * showMessage; the names swap relative to BaseDialogFragment, where showToast uses
     * showMessageText.
     */
    protected void showError(String message)
    {
        activity.showMessageText(message);
    }
    /**
     * The calling fragment, the dialog and the request id are passed to the activity unchanged.
     */
    protected void showDialogFragmentForResult(Fragment fragment, AppCompatDialogFragment dialogFragment, int requestId)
    {
        activity.showDialogFragmentForResult(fragment, dialogFragment, requestId);
    }
}
