/*
 * Shows the signed-in user's profile summary and settings entries, and keeps a notification switch
 * in step with the server. Each resume rebinds the name, phone, email, avatar and switch state.
 * Flipping the switch sends the new value when a network is available and otherwise flips it back,
 * and a successful update is also written into the login data kept in preferences. The other rows
 * open their screens, and logout first checks connectivity, then asks for confirmation in a bottom
 * sheet.
 */
package com.pelvevan.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;

import butterknife.BindView;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pelvevan.android.R;
import com.pelvevan.android.activity.FeedBackActivity;
import com.pelvevan.android.activity.GroupsActivity;
import com.pelvevan.android.activity.HomeActivity;
import com.pelvevan.android.activity.ProfileActivity;
import com.pelvevan.android.activity.SubSettingActivity;
import com.pelvevan.android.activity.ViaCodeActivity;
import com.pelvevan.android.api.ApiServices;
import com.pelvevan.android.api.requestmodel.NotificationSettingRequest;
import com.pelvevan.android.api.responsemodel.LoginResponse;
import com.pelvevan.android.base.BaseAppCompatActivity;
import com.pelvevan.android.base.BaseFragment;
import com.pelvevan.android.bottomsheetdialogfragment.LogoutBottomSheetDialogFragment;
import com.pelvevan.android.customview.RobotoSwitch;
import com.pelvevan.android.customview.RobotoTextView;
import com.pelvevan.android.socialfragment.SocialActivity;
import com.pelvevan.android.util.BitmapUtils;
import com.pelvevan.android.util.CircleCropTransformation;
import com.pelvevan.android.util.NetworkUtils;
import com.pelvevan.android.util.PrefsManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SettingsFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener {


    private static final String TAG = SettingsFragment.class.getSimpleName();
    @BindView(R.id.iv_settings)
    AppCompatImageView mAppCompatImageView;

    @BindView(R.id.tv_settings_full_name)
    RobotoTextView mRobotoTextViewFullName;

    @BindView(R.id.tv_settings_phone_number)
    RobotoTextView mRobotoTextViewPhoneNumber;

    @BindView(R.id.tv_settings_email)
    RobotoTextView mRobotoTextViewEmail;


    @BindView(R.id.sw_settings_notification)
    RobotoSwitch mRobotoSwitchNotification;

    /**
     * ButterKnife click targets, wired in SettingsFragment_ViewBinding; each starts its screen
     * with the host activity as context.
     */
    @OnClick(R.id.tv_settings_profile)
    void onProfileClick() {
        startActivityWith(ProfileActivity.createIntent(activity));
    }

    @OnClick(R.id.tv_settings_social_connections)
    void onSocialConnectionsClick() {
        startActivityWith(SocialActivity.createIntent(activity, null));
    }

    /**
     * Returns the state the switch should end in. Online it sends the request and returns the
     * value unchanged; offline it shows a message and returns the opposite, e.g. turning the
     * switch on with no network returns false, which onCheckedChanged writes back.
     */
    boolean toggleNotification(boolean enabled) {
        if (NetworkUtils.isNetworkAvailable(activity)) {
            updateNotificationSetting(enabled);
        } else {
            showMessage(R.string.default_no_internet_connection_message);
            enabled = !enabled;
        }
        return enabled;
    }

    private void updateNotificationSetting(final boolean enabled) {
        showLoading();
        NotificationSettingRequest notificationSettingRequest =
                new NotificationSettingRequest((enabled ? "1" : "0"), getUserId());
        ApiServices.createNotificationService()
                .notification(notificationSettingRequest)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        hideLoading();
                        if (response.isSuccessful()) {
                            // Only a reply whose status is "1" counts as applied; its message is
                            // shown and the stored login data is updated.
                            if (response.body().get("status").getAsString().equals("1")) {
                                showError(response.body().get("message").getAsString());
                                //Update notification setting in shared pref
                                LoginResponse loginResponse = new Gson().fromJson(PrefsManager.getInstance(getContext()).getString("LoginResponse"), LoginResponse.class);
                                loginResponse.getData().setIsNotificationOn((enabled ? "1" : "0"));
                                PrefsManager.getInstance(getContext()).putString("LoginResponse", new Gson().toJson(loginResponse));
                            }
                        } else {
                            handleError(response);
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        // A failed call hides the spinner and reports a connection problem.
                        hideLoading();
                        showMessage(R.string.default_no_internet_connection_message);
                    }
                });
    }

    /**
     * Set in onAttach and used as the context for every screen these rows start.
     */
    private BaseAppCompatActivity activity;

    public static Fragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Unlike SearchFragment, this fragment needs a HomeActivity as host, or the cast fails on
        // attach.
        this.activity = (HomeActivity) context;
    }


    @OnClick(R.id.tv_settings_logout)
    void onLogoutClick() {
        // Logout is refused offline with a message; online, a confirmation bottom sheet is shown
        // instead of logging out directly.
        if (!NetworkUtils.isNetworkAvailable(getContext())) {
            showMessage(R.string.default_no_internet_connection_message);
        } else {
            showDialogFragmentForResult(this, LogoutBottomSheetDialogFragment.newInstance(getString(R.string.confirm_dialog_title_logout), getString(R.string.confirm_dialog_message_logout)), 126);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_settings;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Requires the host to have a support action bar, whose title this sets to the settings
        // title.
        this.activity.getSupportActionBar().setTitle(R.string.title_settings_fragment);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Binding here, not once in onViewCreated, refreshes the profile each time the fragment
        // comes back to the foreground, for example after another screen closes.
        bindProfile();
    }

    /**
     * The listener is removed before setChecked and attached after it, so setting the stored
     * state sends no request on any bind.
     */
    private void bindProfile() {
        loadAvatar(getFullName(), getProfileImage(), mAppCompatImageView);
        mRobotoTextViewFullName.setText(getFullName());
        mRobotoTextViewPhoneNumber.setText(getPrimaryPhone());
        mRobotoTextViewEmail.setText(getPrimaryEmail());
        mRobotoSwitchNotification.setOnCheckedChangeListener(null);
        // Only the exact string "1" turns the switch on; any other value leaves it off.
        mRobotoSwitchNotification.setChecked(getIsNotificationOn().equals("1") ? true : false);
        mRobotoSwitchNotification.setOnCheckedChangeListener(this);
    }

    private void loadAvatar(String name, String url, AppCompatImageView imageView) {
        // TextUtils.isEmpty treats null and "" alike, so a missing picture URL yields a gray
        // letter avatar from the full name; both paths crop to a circle and share the placeholder
        // and error images.
        if (TextUtils.isEmpty(url)) {
            byte[] coverImage = BitmapUtils.createLetterAvatar(name, ContextCompat.getColor(getContext(), R.color.color_gray), -1, BitmapUtils.AvatarSize.LARGE);
            Glide.with(this)
                    .load(coverImage)
                    .transform(new CircleCropTransformation(getContext()))
                    .placeholder(R.drawable.ic_default_image_settings_new)
                    .error(R.drawable.ic_default_image_settings)
                    .into(imageView);
        } else {
            Glide.with(this)
                    .load(url)
                    .transform(new CircleCropTransformation(getContext()))
                    .placeholder(R.drawable.ic_default_image_settings_new)
                    .error(R.drawable.ic_default_image_settings)
                    .into(imageView);
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Dispatches by view id; only the notification switch is handled, and other buttons are
        // ignored.
        switch (buttonView.getId()) {
            case R.id.sw_settings_notification:
                // When toggleNotification returns the same value, setChecked finds no change and
                // does nothing; when it returns the opposite, the switch moves back.
                buttonView.setChecked(toggleNotification(isChecked));
                break;
            default:
                break;
        }

    }

    @OnClick(R.id.tv_settings_groups)
    void onGroupsClick() {
        startActivityWith(GroupsActivity.newIntent(activity));
    }

    @OnClick(R.id.tv_via_code)
    void OnViaCodeClick() {
        startActivityWith(ViaCodeActivity.createIntent(activity));
    }

    @OnClick(R.id.tv_manage_contacts)
    void onManageContactClick() {
        startActivityWith(SubSettingActivity.createManageContactsIntent(activity));
    }

    @OnClick(R.id.tv_about_and_help)
    void onAboutAndHelpClick() {
        startActivityWith(SubSettingActivity.createAboutAndHelpIntent(activity));
    }

    @OnClick(R.id.tv_settings_feedback)
    void onFeedBackClick() {
        startActivityWith(FeedBackActivity.createIntent(getContext()));
    }

    /**
     * Does nothing besides calling logoutWithCleanup from the base fragment.
     */
    public void reloadData() {
        logoutWithCleanup();
    }
}
