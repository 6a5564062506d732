/*
 * Base for dialog fragments that inflate a layout chosen by the subclass, bind its views with
 * ButterKnife, and hand progress, message, error, user id and navigation calls to the host
 * activity. onAttach stores that activity, so each helper works only after the fragment is
 * attached.
 */
package com.pelvevan.android.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.google.gson.JsonObject;

import retrofit2.Response;

public abstract class BaseDialogFragment extends AppCompatDialogFragment {

    protected abstract int getLayoutId();

   private BaseAppCompatActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the layout's root params are not resolved against a
        // container; the dialog window hosts the view.
        View rootView = inflater.inflate(getLayoutId(), null);
        ButterKnife.bind(this, rootView);
        return rootView;
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a BaseAppCompatActivity or this cast throws ClassCastException; until
        // it runs the field is null and every helper below throws NullPointerException.
        this.activity = (BaseAppCompatActivity) context;
    }
    protected void showLoading()
    {
        activity.showProgress();
    }
    protected void hideLoading()
    {
        activity.hideProgress();
    }
    protected void showToast(String message)
    {
        // showToast goes to the activity's showMessageText, while showError below goes to its
        // showMessage; the two are separate activity methods.
        activity.showMessageText(message);
    }
    protected void handleError(Response<JsonObject> response)
    {
        activity.handleErrorResponse(response);
    }
    public void handleResponse(Response<JsonObject> response)
    {
        activity.showMessageFromBody(response);
    }
    protected void showMessage(int resourceId)
    {
        activity.showSnackbar(resourceId);
    }
    protected void showError(String message)
    {
        activity.showMessage(message);
    }
    protected String getUserId()
    {
        return activity.getSignedInUserId();
    }
    protected void startActivityWith(Intent intent)
    {
        activity.launchIntent(intent);
    }
}
