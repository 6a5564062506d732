/*
 * Shows a tab bar whose selected position, 0 to 5, picks the fragment on screen, and on creation
 * starts the activity's background work. That work covers QR code generation when no code is
 * stored, tag assignment, contact observation and sync, and a permission chain: storage is
 * requested first under code 111, then contacts under code 120. EasyPermissions callbacks start
 * the contact backup or retrieval for these codes, and pass code 122 to the fragment tagged with
 * ViaFragment's simple name. Pending background requests are either fetched here or handed to a
 * service. Type "6" items lead to a user lookup and a contact insert, and type "2" items to a
 * request-details lookup and a contact update.
 */
package com.pelvevan.android.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import butterknife.BindView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pelvevan.android.R;
import com.pelvevan.android.api.ApiServices;
import com.pelvevan.android.api.requestmodel.AutoUpdateRequest;
import com.pelvevan.android.api.requestmodel.RequestIdRequest;
import com.pelvevan.android.api.requestmodel.SearchUserDetailRequest;
import com.pelvevan.android.api.responsemodel.LoginResponse;
import com.pelvevan.android.api.responsemodel.RequestDetailsResponse;
import com.pelvevan.android.api.responsemodel.RequestListResponse;
import com.pelvevan.android.api.responsemodel.SearchUserDetailsWithDetailsResponse;
import com.pelvevan.android.api.responsemodel.SearchUserDetailsWithoutDetailsResponse;
import com.pelvevan.android.base.BaseApplication;
import com.pelvevan.android.base.BaseToolBarActivity;
import com.pelvevan.android.fragment.ContactsFragment;
import com.pelvevan.android.fragment.HomeFragment;
import com.pelvevan.android.fragment.SearchFragment;
import com.pelvevan.android.fragment.SettingsFragment;
import com.pelvevan.android.fragment.ViaFragment;
import com.pelvevan.android.model.Countries;
import com.pelvevan.android.service.BackgroundRequestService;
import com.pelvevan.android.service.ContactBackupService;
import com.pelvevan.android.service.ContactChangeObserverService;
import com.pelvevan.android.service.ContactSyncService;
import com.pelvevan.android.service.InsertUpdateContactService;
import com.pelvevan.android.service.MyContactRetrieveService;
import com.pelvevan.android.service.UpdateContactService;
import com.pelvevan.android.service.ViaCodeGenerationService;
import com.pelvevan.android.service.ViaTagAssignIntentService;
import com.pelvevan.android.socialfragment.UserFeedFragment;
import com.pelvevan.android.util.ContactUtils;
import com.pelvevan.android.util.CountryCodeHelper;
import com.pelvevan.android.util.NetworkUtils;
import com.pelvevan.android.util.PrefsManager;

import pub.devrel.easypermissions.EasyPermissions;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;
import pub.devrel.easypermissions.AppSettingsDialog;

/**
 * Activity manages contacts related to the user.
 */

public class HomeActivity extends BaseToolBarActivity implements TabLayout.OnTabSelectedListener, EasyPermissions.PermissionCallbacks {

    private static final String TAG = HomeActivity.class.getSimpleName();
    /**
     * Read and write external storage, checked in onCreate and requested under code 111;
     * hasPermissions reports true only when both are held.
     */
    private static final String[] STORAGE_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Assigned by HomeActivity_ViewBinding, which fails if the layout has no TabLayout with id
     * tl_home_main.
     */
    @BindView(R.id.tl_home_main)
    TabLayout mTabLayout;

    /**
     * The intent carries no extras, so onCreate skips the RequestType handling and stays on tab 2.
     */
    public static Intent getStartIntent(Context context) {
        return new Intent(context, HomeActivity.class);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_home;
    }

    @Override
    protected int getMenuResId() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // TextUtils.isEmpty treats null and "" alike, so a missing preference also triggers code
        // generation.
        if (TextUtils.isEmpty(PrefsManager.getInstance(this).getString("user_qr_code"))) {
            ViaCodeGenerationService.startAction(HomeActivity.this, "GenerateViaCode", null);
        }
        ViaTagAssignIntentService.start(this);

        // Tab 2's fragment is shown directly, and tab 2 is selected before the listener is
        // attached, so this selection does not reach onTabSelected and show the fragment a second
        // time.
        showFragment2(ViaFragment.newInstance());
        mTabLayout.getTabAt(2).select();
        mTabLayout.addOnTabSelectedListener(this);
        checkConnectivity();
        // The shared default region is set before any of the contact services below are started.
        ContactUtils.defaultRegion = getDialingCode();
        // Storage is requested before contacts. Either call may prompt, and each grant is routed
        // back through its own request code, 111 or 120. A second request made while a prompt is
        // open is dropped, so contacts are asked for here only when storage is already held, and
        // otherwise once the storage prompt is answered.
        requestStoragePermission();
        if (EasyPermissions.hasPermissions(this, STORAGE_PERMISSIONS)) {
            requestContactsPermission();
        }
        ContactChangeObserverService.start(this);
        // Clears any running flag left over from an earlier run before the sync service is
        // started.
        PrefsManager.getInstance(this).putBoolean("sp_contact_sync_is_running", false);
        ContactSyncService.startAction(this, "action_sync_contact");
        // The instanceof check guards the cast; onPreInit here pairs with onPostInit in onDestroy.
        if (getApplication() instanceof BaseApplication) {
            ((BaseApplication) getApplication()).onPreInit();
        }
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String warningStatusType = bundle.getString("RequestType");
                String userId = bundle.getString("FromId");
                // A RequestType of "6" or "5" opens the details of the user named by FromId. A
                // RequestType of "2" acts on the tab at position 0. Any other type, or none (the
                // Facebook SDK puts its own extra into every activity's intent), leaves the tab
                // chosen above in place.
                if ("6".equals(warningStatusType) || "5".equals(warningStatusType)) {
                    launchIntent(SearchUserDetailsActivity.createIntent(this, userId, false));
                } else if ("2".equals(warningStatusType)) {
                    mTabLayout.getTabAt(0).select();
                }
            }
        }
    }

    /**
     * Upper-cases the network country ISO and returns the dial code of the first country whose
     * code equals it; for example "us" becomes "US" and yields that entry's dial code. If nothing
     * matches, such as with an empty ISO when no network is registered, "+1" is kept.
     */
    private String getDialingCode() {
        String code = "+1";
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String countryIso = tm.getNetworkCountryIso().toUpperCase();
        List<Countries.Country> country = CountryCodeHelper.getCountryCodes(this);
        for (Countries.Country item : country) {
            if (item.getCode().equals(countryIso)) {
                code = item.getDialCode();
                break;
            }
        }
        return code;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Mirrors the onPreInit call made in onCreate, under the same instanceof guard.
        if (getApplication() instanceof BaseApplication) {
            ((BaseApplication) getApplication()).onPostInit();
        }
    }

    /**
     * Re-parses the stored "LoginResponse" JSON on every call, so each call returns a new object;
     * Gson yields null when the stored string is null or empty.
     */
    public LoginResponse getLoginResponse(){
        return new Gson().fromJson(PrefsManager.getInstance(this).getString("LoginResponse"), LoginResponse.class);
    }
    /**
     * Backup counts as skipped only when the stored login data has a backup status of exactly "1".
     * A missing response, data or status reads as not skipped, so the backup proceeds. Each
     * getLoginResponse call parses the JSON again, up to four times here.
     */
    public boolean isBackupSkipped() {
        if(getLoginResponse() != null && getLoginResponse().getData()!=null && getLoginResponse().getData().getBackupStatus() != null) {
                return getLoginResponse().getData().getBackupStatus().equals("1");
            }
            return false;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // A new fragment instance is built on every selection, and positions outside 0 to 5 change
        // nothing.
        switch (tab.getPosition()) {
            case 0:
                showFragment2(HomeFragment.newInstance());
                break;
            case 1:
                showFragment2(ContactsFragment.newInstance());
                break;
            case 2:
                showFragment2(ViaFragment.newInstance());
                break;
            case 3:
                showFragment2(SearchFragment.newInstance());
                break;
            case 4:
                showFragment2(SettingsFragment.newInstance());
                break;
            case 5:
                showFragment2(new UserFeedFragment());
                break;
            default:

                break;
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * Every tab change passes through this wrapper around the base class's showFragment.
     */
    private void showFragment2(Fragment fragment) {
        showFragment(fragment);
    }

    //region contacts retrieve code
    private void requestContactsPermission() {
        // Read and write contacts must both be held. When they are, retrieval starts at once;
        // otherwise it waits for onPermissionsGranted with code 120.
        String[] perms = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
        if (EasyPermissions.hasPermissions(this, perms)) {
            startContactRetrieve();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.contacts_rationale),
                    120, perms);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions turns the raw result into calls to onPermissionsGranted and
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Codes 111 and 120 are the storage and contacts requests made here. Code 122 belongs to
     * ViaFragment and is passed to it unchanged.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        if (requestCode == 120) {
            startContactRetrieve();
        } else if (requestCode == 111) {
            // A storage grant starts the backup first and then continues the chain with the
            // contacts request.
            backupContacts();
            requestContactsPermission();
        } else if (requestCode == 122) {
            // The fragment is found by the tag that equals ViaFragment's simple class name, and
            // the grant is passed on unchanged.
            ViaFragment fragment = (ViaFragment) getSupportFragmentManager().findFragmentByTag(ViaFragment.class.getSimpleName());
            fragment.onPermissionsGranted(requestCode, list);
        }
    }

    private void startContactRetrieve() {
        MyContactRetrieveService.launch(HomeActivity.this);
    }
    //endregion

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        // A contacts denial leads to tab 0. When the denial is permanent, the settings dialog is
        // shown first and tab 0 is chosen only if the user cancels it.
        if (requestCode == 120) {
            if (EasyPermissions.somePermissionPermanentlyDenied(this, list)) {
                // Show details dialog to tell user he has permanently denied contacts permission
                new AppSettingsDialog.Builder(this, getString(R.string.contacts_rationale))
                        .setTitle(getString(R.string.title_settings_dialog))
                        .setPositiveButton(getString(R.string.setting))
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mTabLayout.getTabAt(0).select();
                            }
                        })
                        .setRequestCode(121)
                        .build().show();
            } else {
                mTabLayout.getTabAt(0).select();
            }
        } else if (requestCode == 122) {
            // As with grants, a code 122 denial goes to the fragment tagged with ViaFragment's
            // simple name.
            ViaFragment fragment = (ViaFragment) getSupportFragmentManager().findFragmentByTag(ViaFragment.class.getSimpleName());
            fragment.onPermissionsDenied(requestCode, list);
        } else if (requestCode == 111) {
            // A storage denial still moves on to the contacts request, and the settings dialog is
            // shown whether or not the denial is permanent; cancelling it only dismisses it.
            requestContactsPermission();
            new AppSettingsDialog.Builder(this, getString(R.string.permission_rationale_storage_backup_contact))
                    .setTitle(getString(R.string.title_settings_dialog))
                    .setPositiveButton(getString(R.string.setting))
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setRequestCode(121)
                    .build().show();
        }
    }

    //region contact backup code
    private void requestStoragePermission() {
        // Request code 111 identifies the storage permission. Only a grant, held here or given at
        // the prompt, triggers the contact backup.
        String[] perms = STORAGE_PERMISSIONS;
        if (EasyPermissions.hasPermissions(this, perms)) {
            backupContacts();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.permission_rationale_storage),
                    111, perms);
        }
    }

    private void backupContacts() {
       // Both storage paths reach this point, from a permission already held or from a grant under
       // code 111; nothing starts when the stored login marks the backup as skipped.
       if (!isBackupSkipped()) {
            ContactBackupService.startAction(this, "action_backup_contact", null);
        }
    }
    //endregion

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only code 123 with RESULT_OK is forwarded, to the fragment tagged with
        // ContactsFragment's simple name; every other result stops after the base class has seen
        // it.
        if (requestCode == 123) {
            if (resultCode == RESULT_OK) {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(ContactsFragment.class.getSimpleName());
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Background requests are fetched here when a network is available and the device is in power
     * save mode (the isPowerSaveMode check needs API 21); otherwise BackgroundRequestService fetches
     * them. When offline, only a snackbar is shown.
     */
    private void checkConnectivity() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The SDK check is evaluated first, so isPowerSaveMode is never called below API 21,
            // and those devices always take the service path.
            if (Build.VERSION.SDK_INT >= 21 && powerManager.isPowerSaveMode()) {
                fetchBackgroundRequest();
            } else {
                BackgroundRequestService.startWithData(this, getIsAutoUpdateOn());
            }
        } else {
            showSnackbar(R.string.no_internet_message);
        }
    }

    private void fetchBackgroundRequest() {
        // The request is built from the auto-update setting and the signed-in user id, the same
        // setting that the service path receives.
        AutoUpdateRequest requestLogin = new AutoUpdateRequest(getIsAutoUpdateOn(), getSignedInUserId());
        ApiServices.createMyBackgroundRequestService()
                .myBackgroundRequest(requestLogin)
                .enqueue(new retrofit2.Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                        // Only a successful HTTP reply whose status field is "1" is parsed as a
                        // request list. Other statuses show the message from the body, HTTP errors
                        // go to handleErrorResponse, and a transport failure only hides the
                        // progress indicator.
                        if (response.isSuccessful()) {
                            if (response.body().get("status").getAsString().equals("1")) {
                                // The JSON body is turned back into a string and parsed again by
                                // Gson into the typed list.
                                RequestListResponse requestResponse = new Gson().fromJson(response.body().toString(), RequestListResponse.class);
                                handleBackgroundRequests(requestResponse);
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
                    }
                });
    }

    private void handleBackgroundRequests(RequestListResponse requestListResponse) {
        // Only type "6" items (user lookup) and type "2" items (request details) are acted on, and
        // other types are skipped. Each item starts its own network call, so the results arrive in
        // no fixed order.
        for (RequestListResponse.RequestItem requestItem : requestListResponse.getData()) {
            if (requestItem.getRequestType().equals("6")) {
                String userId = requestItem.getFromUserId();
                handleUserRequest(userId);
            } else if (requestItem.getRequestType().equals("2")) {
                String requestId = requestItem.getRequestId();
                handleRequestId(requestId);
            }
        }
    }

    private void handleUserRequest(String userId) {
        searchUserIfOnline(userId);
    }

    private void searchUserIfOnline(String userId) {
        // While offline, the lookup is skipped without any message.
        if (NetworkUtils.isNetworkAvailable(this)) {
            searchUser(userId);
        }
    }

    private  void searchUser(String userId) {
        // Only the second and third arguments carry values, the looked-up user id and the
        // signed-in user id; the other two are empty strings.
        SearchUserDetailRequest searchUserDetailRequest = new SearchUserDetailRequest("", userId, getSignedInUserId(), "");
        ApiServices.createSearchUserDetailsService().searchUserDetails(searchUserDetailRequest).enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
                // When is_sender is "1" (the user shares with us), the full response with phones,
                // emails and addresses is parsed. Any other value is parsed without those details.
                // Failures and non-"1" statuses are dropped.
                if (response.isSuccessful()) {
                    if ((response.body().get("status").getAsString()).equals("1")) {
                        if (response.body().getAsJsonObject("data").get("is_sender").getAsString().equals("1")) {
                            insertContact(new Gson().fromJson(response.body().toString(), SearchUserDetailsWithDetailsResponse.class), null);
                        } else {
                            insertContact(null, new Gson().fromJson(response.body().toString(), SearchUserDetailsWithoutDetailsResponse.class));
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }
        });

    }

    /**
     * Callers pass one non-null argument. If both are given the with-details response is used, and
     * if neither is given nothing happens. The service start runs in the AsyncTask's background
     * method. Null phone, email or address lists become empty lists, and the without-details path
     * always passes three empty lists, so the service gets non-null lists on both paths.
     */
    private void insertContact(SearchUserDetailsWithDetailsResponse dataWithDetailsResponse, SearchUserDetailsWithoutDetailsResponse withoutDetailsResponse) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                if (dataWithDetailsResponse != null) {
                    InsertUpdateContactService.startInsertUpdate(HomeActivity.this, dataWithDetailsResponse.getData().getProfileImage(), dataWithDetailsResponse.getData().getFirstName(),
                            dataWithDetailsResponse.getData().getLastName(), dataWithDetailsResponse.getData().getUsername(), dataWithDetailsResponse.getData().getPhones() != null ? new ArrayList<>(dataWithDetailsResponse.getData().getPhones()) : new ArrayList<>(),
                            dataWithDetailsResponse.getData().getEmails() != null ? new ArrayList<>(dataWithDetailsResponse.getData().getEmails()) : new ArrayList<>(), dataWithDetailsResponse.getData().getAddresses() != null ? new ArrayList<>(dataWithDetailsResponse.getData().getAddresses()) : new ArrayList<>());
                } else if (withoutDetailsResponse != null) {
                    InsertUpdateContactService.startInsertUpdate(HomeActivity.this, withoutDetailsResponse.getData().getProfileImage(), withoutDetailsResponse.getData().getFirstName(),
                            withoutDetailsResponse.getData().getLastName(), withoutDetailsResponse.getData().getUsername(), new ArrayList<LoginResponse.Phone>(),
                            new ArrayList<LoginResponse.Email>(), new ArrayList<LoginResponse.Address>());
                }
                return null;
            }
        }.execute();
    }

    private void handleRequestId(String requestId) {
        fetchRequestDetails(requestId);
    }

    private void fetchRequestDetails(String requestId) {
        // Details are fetched for a single request id. Only a successful reply with status "1"
        // leads to a contact update; HTTP errors and failures are dropped without a message.
        RequestIdRequest requestDuplicate = new RequestIdRequest(requestId);
        ApiServices.createRequestDetailsService().requestDetails(requestDuplicate).enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    if ((response.body().get("status").getAsString()).equals("1")) {
                        RequestDetailsResponse dataResponse = new Gson().fromJson(response.body().toString(), RequestDetailsResponse.class);
                        updateContactFromRequest(dataResponse);
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }
        });

    }

    private void updateContactFromRequest(RequestDetailsResponse requestDetailsResponse) {
        // The requesting user's data is serialised back to JSON, so the update service receives it
        // as one string.
        RequestDetailsResponse.FromUser fromUser = requestDetailsResponse.getData().getFromUser();
        UpdateContactService.startUpdate(this, new Gson().toJson(fromUser));
    }
}
