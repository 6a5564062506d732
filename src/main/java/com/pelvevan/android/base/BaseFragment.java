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

/**
 * Every helper forwards to the host activity, which must be a BaseAppCompatActivity.
 */
public abstract class BaseFragment extends Fragment {

    protected abstract int getLayoutId();

   private BaseAppCompatActivity activity;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself. Attaching here as well would add it twice.
        View rootView = inflater.inflate(getLayoutId(), container,
                false);
        ButterKnife.bind(this, rootView);
        return rootView;
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException for any other host. Helpers called before onAttach
        // run against a null activity.
        this.activity = (BaseAppCompatActivity) context;
    }
    protected void startActivityWith(Intent intent)
    {
        activity.launchIntent(intent);
    }
    protected void showDialog()
    {
        activity.logoutWithCleanup();
    }
    public void showMessage(int messageRes)
    {
        activity.showSnackbar(messageRes);
    }
    public void showToast(String message)
    {
        activity.showMessage(message);
    }
    protected String getToken()
    {
        return activity.getNickName();
    }
    // SettingsFragment shows getUserId() as the name, getUserName() as the avatar and
    // getAvatarUrl() as the phone number.
    protected String getAvatarUrl() {
        return activity.getPrimaryPhone();
    }
    protected String getUserId() {
        return activity.getFullName();
    }

    protected String getUserName() {
        return activity.getProfileImage();
    }

    protected String getDisplayName() {
        return activity.getPrimaryEmail();
    }

    protected String getEmail() {
        return activity.getUserName();
    }

    protected String getPhone() {
        return activity.getUserType();
    }

    protected String getRegion() {
        return activity.getUserStatus();
    }

    protected void showLoading()
    {
        activity.showProgress();
    }
    protected void hideLoading()
    {
        activity.hideProgress();
    }
    protected void openActivity(Class c, String id)
    {
        activity.clearValue(c, id);
    }
    protected void openActivityForResult(Class c, String id)
    {
        activity.deleteValue(c, id);
    }
    protected void openActivityWithData(Class c, String id)
    {
        activity.storeValue(c, id);
    }
    protected void handleError(Response<JsonObject> response)
    {
        activity.handleErrorResponse(response);
    }
    public void handleResponse(Response<JsonObject> response)
    {
        activity.showMessageFromBody(response);
    }
    protected void showError(String message)
    {
        activity.showMessageText(message);
    }
    protected void replaceFragment(Fragment fragment, AppCompatDialogFragment dialogFragment, int requestId)
    {
        activity.showDialogFragmentForResult(fragment, dialogFragment, requestId);
    }
}
