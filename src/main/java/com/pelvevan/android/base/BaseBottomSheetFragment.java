/*
 * Inflates the subclass layout, binds its views, and routes progress, messages, server reply
 * handling, the signed-in user id and screen launches to the host activity. The host is stored in
 * onAttach, so every helper needs attachment to have happened first.
 */
package com.pelvevan.android.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.google.gson.JsonObject;

import retrofit2.Response;

/**
 * Base of the bottom sheets: inflates getLayoutId(), binds it, and forwards its helpers to the
 * host activity, which must be a BaseAppCompatActivity.
 */
public abstract class BaseBottomSheetFragment extends BottomSheetDialogFragment {

    protected abstract int getLayoutId();

    /**
     * Set in onAttach; before that it is null and any helper call throws a NullPointerException.
     */
    private BaseAppCompatActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutId(), container, false);
        // Binds the annotated views of this fragment against the inflated root, so they are ready
        // before onCreateView returns.
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host is not a BaseAppCompatActivity.
        this.activity = (BaseAppCompatActivity) context;
    }

    protected void showLoading() {
        activity.showProgress();
    }

    protected void hideLoading() {
        activity.hideProgress();
    }

    /**
     * Shows a snackbar from a string resource, whereas showError shows plain text as a toast.
     */
    protected void showMessage(int messageRes) {
        activity.showSnackbar(messageRes);
    }

    protected void showError(String message) {
        activity.showMessageText(message);
    }

    /**
     * The signed-in user's id.
     */
    protected String getUserId() {
        // Empty string when no login is stored.
        return activity.getSignedInUserId();
    }

    protected void handleResponse(Response<JsonObject> response) {
        // Reads the response body, so it expects a successful reply with a non-null body.
        activity.showMessageFromBody(response);
    }

    protected void handleError(Response<JsonObject> response) {
        // Falls back to a generic snackbar when the parsed error has no description.
        activity.handleErrorResponse(response);
    }

    protected void startActivityWith(Intent intent) {
        activity.launchIntent(intent);
    }
}
