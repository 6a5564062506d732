/*
 * Shows the details of one contact change request and lets the user apply it or, if already
 * applied, revert it. onCreate reads the request id and the "IsUpdated" flag, fetchRequestDetails
 * loads the request, and showDetails fills a vertical list with one tagged row per phone, email or
 * address. The button runs applyOrRevertRequest, which checks contact permissions and starts
 * UpdateSearchTask or RevertSearchTask; each looks up the sender in the background, writes the
 * device contact through a service, then posts the new request status and starts a contact sync.
 * Tapping a row reads its tag and opens a dialer, SMS, email or map intent.
 */
package com.pelvevan.android.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pelvevan.android.R;
import com.pelvevan.android.api.ApiServices;
import com.pelvevan.android.api.requestmodel.RequestStatusRequest;
import com.pelvevan.android.api.requestmodel.RequestIdRequest;
import com.pelvevan.android.api.requestmodel.SearchUserDetailRequest;
import com.pelvevan.android.api.responsemodel.StatusMessageResponse;
import com.pelvevan.android.api.responsemodel.LoginResponse;
import com.pelvevan.android.api.responsemodel.RequestDetailsResponse;
import com.pelvevan.android.api.responsemodel.RequestDetailsResponse.Address;
import com.pelvevan.android.api.responsemodel.RequestDetailsResponse.Email;
import com.pelvevan.android.api.responsemodel.RequestDetailsResponse.EmailChanged;
import com.pelvevan.android.api.responsemodel.RequestDetailsResponse.FromUser;
import com.pelvevan.android.api.responsemodel.RequestDetailsResponse.Phone;
import com.pelvevan.android.api.responsemodel.RequestDetailsResponse.PhoneChanged;
import com.pelvevan.android.api.responsemodel.RequestDetailsResponse.RemoveAddress;
import com.pelvevan.android.api.responsemodel.RequestDetailsResponse.RemoveValue;
import com.pelvevan.android.api.responsemodel.SearchUserDetailsWithDetailsResponse;
import com.pelvevan.android.api.responsemodel.SearchUserDetailsWithoutDetailsResponse;
import com.pelvevan.android.base.BaseToolBarActivity;
import com.pelvevan.android.customview.RobotoButton;
import com.pelvevan.android.customview.RobotoTextView;
import com.pelvevan.android.service.ContactSyncService;
import com.pelvevan.android.service.InsertUpdateContactService;
import com.pelvevan.android.service.RevertContactService;
import com.pelvevan.android.service.UpdateContactService;
import com.pelvevan.android.util.ContactUtils;
import com.pelvevan.android.util.NetworkUtils;

import pub.devrel.easypermissions.EasyPermissions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import pub.devrel.easypermissions.AppSettingsDialog;

/**
 * {@link ChangeDetailsActivity} is the activity to display request details
 */

public class ChangeDetailsActivity extends BaseToolBarActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks {

    /**
     * Passed to logResponse so logged response bodies are labelled with this activity.
     */
    private static final Class activityClass = ChangeDetailsActivity.class;
    /**
     * Stays null until a fetch returns status "1"; the tasks receive this same object through
     * their constructors.
     */
    RequestDetailsResponse requestDetails;
    /**
     * "1" means the request is already applied: the list shows old and changed values and the
     * button reverts. Any other value shows the new values and the button applies the update.
     * onCreate calls equals on it, so the intent must carry this extra.
     */
    String isUpdated;
    /**
     * Every row is added here; addPhoneChangeViews and addPhoneViews clear it first because each
     * begins its branch in showDetails.
     */
    @BindView(R.id.ll_change_details)
    LinearLayout mLinearLayout;
    @BindView(R.id.btn_change_details)
    RobotoButton mRobotoButton;
    @BindView(R.id.tv_change_details_full_name)
    RobotoTextView mRobotoTextViewFullName;
    @BindView(R.id.tv_change_details_username)
    RobotoTextView mRobotoTextViewUsername;
    @BindView(R.id.iv_change_details)
    AppCompatImageView mAppCompatImageView;


    /**
     * Both extras are strings; passing "1" as isUpdated opens the screen in revert mode, anything
     * else in update mode.
     */
    public static Intent createIntent(Context context, String requestId, String isUpdated) {
        Intent intent = new Intent(context, ChangeDetailsActivity.class);
        intent.putExtra("RequestId", requestId);
        intent.putExtra("IsUpdated", isUpdated);
        return intent;
    }

    /**
     * The single action button; its work, including the permission check, happens in
     * applyOrRevertRequest.
     */
    @OnClick
    void onUpdateClick() {
        applyOrRevertRequest();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The up arrow is handled in onOptionsItemSelected, which finishes with a cancel result.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String requestId = getIntent().getStringExtra("RequestId");
        isUpdated = getIntent().getStringExtra("IsUpdated");
        // The label is set from the intent flag before any details arrive, so it matches the
        // action the button will take.
        mRobotoButton.setText(isUpdated.equals("1") ? "Revert" : "Update");
        loadDetails(requestId);
    }

    private void loadDetails(String requestId) {

        // Offline, only a snackbar is shown and nothing retries; the list stays empty until the
        // activity is created again.
        if (NetworkUtils.isNetworkAvailable(this)) {
            fetchRequestDetails(requestId);
        } else {
            showSnackbar(R.string.default_no_internet_connection_message);
        }
    }

    /**
     * Fetch request details using request details service
     */
    private void fetchRequestDetails(String requestId) {

        // Hidden again in both onResponse and onFailure.
        showProgress();
        // enqueue sends the request asynchronously; Retrofit delivers the callbacks on the main
        // thread on Android, so the views can be touched directly there.
        ApiServices.createRequestDetailsService().requestDetails(new RequestIdRequest(requestId)).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                hideProgress();
                if (response.isSuccessful()) {
                    logResponse(activityClass, response.body().toString());
                    // Only a status of "1" is parsed and shown. Other statuses are passed to
                    // showMessageFromBody.
                    if (response.body().get("status").getAsString().equals("1")) {
                        // Kept in a field because applyOrRevertRequest and the permission callback
                        // both read it. Until this runs, the button does nothing.
                        requestDetails = new Gson().fromJson(response.body().toString(),
                                RequestDetailsResponse.class);
                        showDetails(requestDetails);
                    } else {
                        showMessageFromBody(response);
                    }
                } else {
                    // Covers non-2xx replies, where the body is not read here.
                    handleErrorResponse(response);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

                // A failed call hides the progress and shows a message. The list stays empty.
                hideProgress();
                showSnackbar(R.string.default_no_internet_connection_message);
            }
        });
    }

    /**
     * The first call in each branch clears the list and the rest append, so rows always appear as
     * phones, then emails, then addresses, and a second call replaces rather than duplicates rows.
     */
    private void showDetails(RequestDetailsResponse requestDetails) {

        mRobotoTextViewFullName.setText(requestDetails.getData().getFromUser().getFirstName() + " " + requestDetails.getData().getFromUser().getLastName());
        mRobotoTextViewUsername.setText(requestDetails.getData().getFromUser().getUsername());
        // In revert mode, rows show removed values and the old side of each change; otherwise they
        // show current values and the new side of each change.
        if (isUpdated.equals("1")) {
            addPhoneChangeViews(requestDetails.getData().getFromUser().getOldPhones(), requestDetails.getData().getFromUser().getPhonesChanged());
            addEmailChangeViews(requestDetails.getData().getFromUser().getOldEmails(), requestDetails.getData().getFromUser().getEmailsChanged());
            addRemovedAddressViews(requestDetails.getData().getFromUser().getOldAddresses());
        } else {
            addPhoneViews(requestDetails.getData().getFromUser().getPhones());
            addUpdatedPhoneViews(requestDetails.getData().getFromUser().getPhonesChanged());
            addEmailViews(requestDetails.getData().getFromUser().getEmails());
            addUpdatedEmailViews(requestDetails.getData().getFromUser().getEmailsChanged());
            addAddressViews(requestDetails.getData().getFromUser().getAddresses());
        }
    }

    /**
     * Rows carry the RemoveAddress itself as tag and no object_type, which is enough for
     * handleItemClick to open a map.
     */
    private void addRemovedAddressViews(List<RemoveAddress> removeAddressList) {

        for (RemoveAddress removeAddress : removeAddressList) {
            View addressView = LayoutInflater.from(this)
                    .inflate(R.layout.layout_list_item_label_content, null);
            // The untyped tag is the model object; handleItemClick picks the action from its
            // class.
            addressView.setTag(removeAddress);
            ((RobotoTextView) addressView.findViewById(R.id.tv_list_item_profile_title))
                    .setText(removeAddress.getLabel());
            ((RobotoTextView) addressView.findViewById(R.id.tv_list_item_profile_content))
                    .setText(formatRemovedAddress(removeAddress));
            ((RobotoTextView) addressView.findViewById(R.id.tv_list_item_profile_content)).setCompoundDrawablesWithIntrinsicBounds(0
                    , 0, R.drawable.ic_address, 0);
            addressView.setOnClickListener(this);
            mLinearLayout.addView(addressView);
        }

    }

    /**
     * Removed emails and changed emails are appended after the phone rows, old ones first.
     */
    private void addEmailChangeViews(List<RemoveValue> oldEmails, List<EmailChanged> emailsChanged) {

        for (RemoveValue removeValue : oldEmails) {
            View oldEmailView = LayoutInflater.from(this)
                    .inflate(R.layout.layout_list_item_label_content, null);
            oldEmailView.setTag(removeValue);
            // A keyed tag is stored apart from the plain tag set above it, so both survive; the
            // key tells handleItemClick that this RemoveValue is an email, not a phone.
            oldEmailView.setTag(R.string.object_type, "old_email");
            ((RobotoTextView) oldEmailView.findViewById(R.id.tv_list_item_profile_title))
                    .setText(removeValue.getLabel());
            ((RobotoTextView) oldEmailView.findViewById(R.id.tv_list_item_profile_content))
                    .setText(removeValue.getMoreValue());
            ((RobotoTextView) oldEmailView.findViewById(R.id.tv_list_item_profile_content)).setCompoundDrawablesWithIntrinsicBounds(0
                    , 0, R.drawable.ic_username, 0);
            oldEmailView.setOnClickListener(this);
            mLinearLayout.addView(oldEmailView);
        }
        for (EmailChanged emailChanged : emailsChanged) {
            View emailChangedView = LayoutInflater.from(this)
                    .inflate(R.layout.layout_list_item_label_content, null);
            // No object_type tag here, so a tap on this row mails the old value shown, not the new
            // one.
            emailChangedView.setTag(emailChanged);
            ((RobotoTextView) emailChangedView.findViewById(R.id.tv_list_item_profile_title))
                    .setText(emailChanged.getLabel());
            ((RobotoTextView) emailChangedView.findViewById(R.id.tv_list_item_profile_content))
                    .setText(emailChanged.getOldValue());
            ((RobotoTextView) emailChangedView.findViewById(R.id.tv_list_item_profile_content)).setCompoundDrawablesWithIntrinsicBounds(0
                    , 0, R.drawable.ic_username, 0);
            emailChangedView.setOnClickListener(this);
            mLinearLayout.addView(emailChangedView);
        }
    }

    /**
     * Clears the list because it is the first builder in the revert branch of showDetails.
     */
    private void addPhoneChangeViews(List<RemoveValue> oldPhones, List<PhoneChanged> phonesChanged) {

        mLinearLayout.removeAllViews();
        for (RemoveValue removeValue : oldPhones) {
            View oldPhoneView = LayoutInflater.from(this)
                    .inflate(R.layout.layout_list_item_label_content, null);
            oldPhoneView.setTag(removeValue);
            // Marks the RemoveValue as a phone so a tap offers call or SMS instead of email.
            oldPhoneView.setTag(R.string.object_type, "old_phone");
            ((RobotoTextView) oldPhoneView.findViewById(R.id.tv_list_item_profile_title))
                    .setText(removeValue.getLabel());
            ((RobotoTextView) oldPhoneView.findViewById(R.id.tv_list_item_profile_content))
                    .setText(removeValue.getMoreValue());
            ((RobotoTextView) oldPhoneView.findViewById(R.id.tv_list_item_profile_content)).setCompoundDrawablesWithIntrinsicBounds(0
                    , 0, R.drawable.ic_phone_no, 0);
            oldPhoneView.setOnClickListener(this);
            mLinearLayout.addView(oldPhoneView);
        }
        for (PhoneChanged phoneChanged : phonesChanged) {
            View phoneChangedView = LayoutInflater.from(this)
                    .inflate(R.layout.layout_list_item_label_content, null);
            // Without an object_type tag, handleItemClick dials the old value, matching the text
            // shown.
            phoneChangedView.setTag(phoneChanged);
            ((RobotoTextView) phoneChangedView.findViewById(R.id.tv_list_item_profile_title))
                    .setText(phoneChanged.getLabel());
            ((RobotoTextView) phoneChangedView.findViewById(R.id.tv_list_item_profile_content))
                    .setText(phoneChanged.getOldValue());
            ((RobotoTextView) phoneChangedView.findViewById(R.id.tv_list_item_profile_content)).setCompoundDrawablesWithIntrinsicBounds(0
                    , 0, R.drawable.ic_phone_no, 0);
            phoneChangedView.setOnClickListener(this);
            mLinearLayout.addView(phoneChangedView);
        }
    }

    /**
     * Clears the list because it is the first builder in the update branch of showDetails.
     */
    private void addPhoneViews(List<Phone> phones) {

        mLinearLayout.removeAllViews();
        for (Phone phone : phones) {
            View phoneView = LayoutInflater.from(this)
                    .inflate(R.layout.layout_list_item_label_content, null);
            phoneView.setTag(phone);
            ((RobotoTextView) phoneView.findViewById(R.id.tv_list_item_profile_title))
                    .setText(phone.getLabel());
            ((RobotoTextView) phoneView.findViewById(R.id.tv_list_item_profile_content))
                    .setText(phone.getCountryCode() + " " + phone.getMoreValue());
            ((RobotoTextView) phoneView.findViewById(R.id.tv_list_item_profile_content)).setCompoundDrawablesWithIntrinsicBounds(0
                    , 0, R.drawable.ic_phone_no, 0);
            phoneView.setOnClickListener(this);
            mLinearLayout.addView(phoneView);
        }
    }

    /**
     * Appended after the current phones; each row shows the new side of the change.
     */
    private void addUpdatedPhoneViews(List<PhoneChanged> phonesChanged) {

        for (PhoneChanged phoneChanged : phonesChanged) {
            View phoneView = LayoutInflater.from(this)
                    .inflate(R.layout.layout_list_item_label_content, null);
            phoneView.setTag(phoneChanged);
            // "update_phone" makes handleItemClick use getNewValue; without it the old value would
            // be dialled.
            phoneView.setTag(R.string.object_type, "update_phone");
            ((RobotoTextView) phoneView.findViewById(R.id.tv_list_item_profile_title))
                    .setText(phoneChanged.getLabel());
            ((RobotoTextView) phoneView.findViewById(R.id.tv_list_item_profile_content))
                    .setText(phoneChanged.getCountryCode() + " " + phoneChanged.getNewValue());
            ((RobotoTextView) phoneView.findViewById(R.id.tv_list_item_profile_content)).setCompoundDrawablesWithIntrinsicBounds(0
                    , 0, R.drawable.ic_phone_no, 0);
            phoneView.setOnClickListener(this);
            mLinearLayout.addView(phoneView);
        }
    }

    /**
     * Current emails, appended after the phone rows; tapping one mails getMoreValue.
     */
    private void addEmailViews(List<Email> emails) {

        for (Email email : emails) {
            View emailView = LayoutInflater.from(this)
                    .inflate(R.layout.layout_list_item_label_content, null);
            emailView.setTag(email);
            ((RobotoTextView) emailView.findViewById(R.id.tv_list_item_profile_title))
                    .setText(email.getLabel());
            ((RobotoTextView) emailView.findViewById(R.id.tv_list_item_profile_content))
                    .setText(email.getMoreValue());
            ((RobotoTextView) emailView.findViewById(R.id.tv_list_item_profile_content)).setCompoundDrawablesWithIntrinsicBounds(0
                    , 0, R.drawable.ic_username, 0);
            emailView.setOnClickListener(this);
            mLinearLayout.addView(emailView);
        }
    }

    /**
     * Appended after the current emails; each row shows the new address of the change.
     */
    private void addUpdatedEmailViews(List<EmailChanged> emailsChanged) {

        for (EmailChanged emailChanged : emailsChanged) {
            View emailView = LayoutInflater.from(this)
                    .inflate(R.layout.layout_list_item_label_content, null);
            emailView.setTag(emailChanged);
            // "update_email" makes handleItemClick mail the new value instead of the old one.
            emailView.setTag(R.string.object_type, "update_email");
            ((RobotoTextView) emailView.findViewById(R.id.tv_list_item_profile_title))
                    .setText(emailChanged.getLabel());
            ((RobotoTextView) emailView.findViewById(R.id.tv_list_item_profile_content))
                    .setText(emailChanged.getNewValue());
            ((RobotoTextView) emailView.findViewById(R.id.tv_list_item_profile_content)).setCompoundDrawablesWithIntrinsicBounds(0
                    , 0, R.drawable.ic_username, 0);
            emailView.setOnClickListener(this);
            mLinearLayout.addView(emailView);
        }
    }

    /**
     * Appended last in update mode; tapping a row opens the formatted address in a map.
     */
    private void addAddressViews(List<Address> addresses) {

        for (Address address : addresses) {
            View addressView = LayoutInflater.from(this)
                    .inflate(R.layout.layout_list_item_label_content, null);
            addressView.setTag(address);
            ((RobotoTextView) addressView.findViewById(R.id.tv_list_item_profile_title))
                    .setText(address.getLabel());
            ((RobotoTextView) addressView.findViewById(R.id.tv_list_item_profile_content))
                    .setText(formatAddress(address));
            ((RobotoTextView) addressView.findViewById(R.id.tv_list_item_profile_content)).setCompoundDrawablesWithIntrinsicBounds(0
                    , 0, R.drawable.ic_address, 0);
            addressView.setOnClickListener(this);
            mLinearLayout.addView(addressView);
        }
    }

    /**
     * Joins six fields with ", " in a fixed order; an empty field leaves two separators in a row,
     * and string concatenation turns a null field into the text "null". The same string is shown
     * in the row and sent to the map search.
     */
    private String formatAddress(Address address) {

        return address.getStreetOne() + ", "
                + address.getStreetTwo() + ", "
                + address.getCity() + ", "
                + address.getPincode() + ", "
                + address.getState() + ", "
                + address.getCountry();
    }

    /**
     * Same layout as formatAddress, repeated because RemoveAddress is a separate type with its own
     * getters.
     */
    private String formatRemovedAddress(RemoveAddress address) {

        return address.getStreetOne() + ", "
                + address.getStreetTwo() + ", "
                + address.getCity() + ", "
                + address.getPincode() + ", "
                + address.getState() + ", "
                + address.getCountry();
    }

    @Override
    protected int getLayoutResId() {

        return R.layout.activity_change_details;
    }

    @Override
    protected int getMenuResId() {
        return 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // After finishing with a cancel result the call still falls through to the superclass
        // handler.
        if (item.getItemId() == android.R.id.home) {
            finishWithResultCancel();
        }
        return super.onOptionsItemSelected(item);
    }

    private void applyOrRevertRequest() {
        // Both permissions are needed because the background work looks up existing contacts and
        // then has services insert, update or revert them.
        String[] perms = {Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS};

        // With permissions already granted, the task starts at once; otherwise the request below
        // comes back through onPermissionsGranted, which repeats this branch.
        if (EasyPermissions.hasPermissions(this, perms)) {
            // details are not loaded yet, nothing to apply
            if (requestDetails == null) {
                return;
            }
            if (isUpdated.equals("1")) {
                new RevertSearchTask(requestDetails).execute();
            } else {
                new UpdateSearchTask(requestDetails).execute();
            }
        } else {
            // Request code 120; the answer arrives in onRequestPermissionsResult and is routed by
            // EasyPermissions to onPermissionsGranted or onPermissionsDenied.
            EasyPermissions.requestPermissions(this, getString(R.string.contacts_rationale),
                    120, perms);
        }
    }

    /**
     * Called from the tasks' onPostExecute, after contact writes have been started, so offline the
     * device contacts may already be changed while the server status is not sent.
     */
    private void updateRequestWhenOnline(RequestDetailsResponse requestDetails) {

        if (NetworkUtils.isNetworkAvailable(this)) {
            sendUpdateRequest(requestDetails);
        } else {
            showSnackbar(R.string.default_no_internet_connection_message);
        }
    }

    private void sendUpdateRequest(final RequestDetailsResponse requestDetails) {

        showProgress();
        // Both modes send the request id and "1" as the third value; the second value is "0" when
        // reverting and "1" when applying.
        ApiServices.createUpdateService().update(isUpdated.equals("1") ?
                new RequestStatusRequest(requestDetails.getData().getRequestId(),
                        "0", "1") :
                new RequestStatusRequest(requestDetails.getData().getRequestId(),
                        "1", "1")).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                hideProgress();
                if (response.isSuccessful()) {
                    logResponse(activityClass, response.body().toString());
                    // A 2xx reply can still carry a non-"1" status, which is shown from the body
                    // and keeps the screen open.
                    if (response.body().get("status").getAsString().equals("1")) {
                        StatusMessageResponse infoMessageResponse = new Gson().fromJson(response.body().toString(),
                                StatusMessageResponse.class);
                        showMessage(infoMessageResponse.getMessage());
                        // The screen closes with an OK result only after the server confirms the
                        // status change.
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

                hideProgress();
                showSnackbar(R.string.default_no_internet_connection_message);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Lets EasyPermissions turn the raw result into the granted and denied callbacks below.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Repeats the branch in applyOrRevertRequest. It does nothing until requestDetails has been
     * loaded.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

        if (requestDetails != null) {
            if (isUpdated.equals("1")) {
                new RevertSearchTask(requestDetails).execute();
            } else {
                new UpdateSearchTask(requestDetails).execute();
            }
        }
    }

    /**
     * Only a permanent denial opens the settings dialog, with request code 121; an ordinary denial
     * does nothing, and the user can tap the button again to be asked once more.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this, getString(R.string.contacts_rationale))
                    .setTitle(getString(R.string.title_settings_dialog))
                    .setPositiveButton(getString(R.string.setting))
                    .setNegativeButton(getString(R.string.cancel), null /* click listener */)
                    .setRequestCode(121)
                    .build().show();
        }
    }

    /**
     * Runs on the task's background thread. The search result's username decides the path: no
     * matching device contact means a new contact is inserted from the search data, while an
     * existing one is handed to UpdateContactService as the request's sender serialised to JSON.
     */
    private void syncContactFromResponse(Object object, RequestDetailsResponse requestDetails) {
        FromUser fromUser = requestDetails.getData().getFromUser();
        if (object instanceof SearchUserDetailsWithoutDetailsResponse) {
            SearchUserDetailsWithoutDetailsResponse response = (SearchUserDetailsWithoutDetailsResponse) object;
            // TextUtils.isEmpty is true for both null and "", so either counts as no existing
            // contact.
            if (TextUtils.isEmpty(ContactUtils.findExistingContact(this,
                    response.getData().getUsername(), new ArrayList<>(), new ArrayList<>()).contactId)) {
                // The response without details gives no phones, emails or addresses, so the new
                // contact gets only the name, username and profile image.
                InsertUpdateContactService.startInsertUpdate(this, response.getData().getProfileImage(),
                        response.getData().getFirstName(), response.getData().getLastName(), response.getData().getUsername(),
                        new ArrayList<LoginResponse.Phone>(), new ArrayList<LoginResponse.Email>(),
                        new ArrayList<LoginResponse.Address>());
            } else {
                UpdateContactService.startUpdate(this, new Gson().toJson(fromUser));
            }
        }
        // A separate if rather than else; the object passed in is one response type, so at most
        // one block matches.
        if (object instanceof SearchUserDetailsWithDetailsResponse) {
            SearchUserDetailsWithDetailsResponse response = (SearchUserDetailsWithDetailsResponse) object;
            if (TextUtils.isEmpty(ContactUtils.findExistingContact(this,
                    response.getData().getUsername(), new ArrayList<>(), new ArrayList<>()).contactId)) {
                // This response type supplies phone, email and address lists, which are copied
                // into new lists for the inserted contact.
                InsertUpdateContactService.startInsertUpdate(this, response.getData().getProfileImage(),
                        response.getData().getFirstName(), response.getData().getLastName(), response.getData().getUsername(),
                        new ArrayList<LoginResponse.Phone>(response.getData().getPhones()),
                        new ArrayList<LoginResponse.Email>(response.getData().getEmails()),
                        new ArrayList<LoginResponse.Address>(response.getData().getAddresses()));
            } else {
                UpdateContactService.startUpdate(this, new Gson().toJson(fromUser));
            }
        }
    }

    /**
     * Asks ContactSyncService to run its "action_sync_contact" action after the status update has
     * been sent.
     */
    private void startContactSync() {

        ContactSyncService.startAction(this, "action_sync_contact");
    }

    /**
     * Applies a request: onPreExecute shows progress on the main thread, doInBackground fetches
     * the sender and writes the contact, and onPostExecute posts the status and starts a sync on
     * the main thread.
     */
    public class UpdateSearchTask extends AsyncTask<Void, Void, Void> {

        private RequestDetailsResponse requestDetails;

        public UpdateSearchTask(RequestDetailsResponse requestDetailsResponse) {

            this.requestDetails = requestDetailsResponse;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            showProgress();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Reads the same details object the activity holds, passed in through the constructor.
            final FromUser fromUser = requestDetails.getData().getFromUser();
            Call<JsonObject> searchUserDetails = ApiServices.createSearchUserDetailsService()
                    .searchUserDetails(new SearchUserDetailRequest("", fromUser.getUserId(),
                            getSignedInUserId(), ""));
            try {
                // execute blocks until the reply arrives, which is only allowed here because
                // doInBackground runs off the main thread; a network failure throws IOException.
                Response<JsonObject> searchResponse = searchUserDetails.execute();
                if (searchResponse.isSuccessful()
                        && searchResponse.body().get("status").getAsString()
                        .equals("1")) {

                    // "is_sender" of "0" selects the response type whose insert path uses empty
                    // lists; any other value selects the type that carries phones, emails and
                    // addresses.
                    if (searchResponse.body().getAsJsonObject("data")
                            .get("is_sender").getAsString().equals("0")) {
                        SearchUserDetailsWithoutDetailsResponse response = new Gson().fromJson(searchResponse.body()
                                        .toString(),
                                SearchUserDetailsWithoutDetailsResponse.class);
                        syncContactFromResponse(response, requestDetails);
                    } else {
                        SearchUserDetailsWithDetailsResponse response = new Gson().fromJson(searchResponse.body()
                                        .toString(),
                                SearchUserDetailsWithDetailsResponse.class);
                        syncContactFromResponse(response, requestDetails);
                    }
                }
            } catch (IOException e) {
                // The failure is only printed; onPostExecute still runs, so the status update is
                // sent even when no contact was written.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            super.onPostExecute(aVoid);
            // The status update is sent before the sync starts; both need the main thread for
            // progress and messages.
            updateRequestWhenOnline(requestDetails);
            startContactSync();
        }
    }

    /**
     * Mirrors syncContactFromResponse, including the insert path when no contact exists; only an
     * existing contact goes to RevertContactService instead of UpdateContactService.
     */
    private void revertContactFromResponse(Object object, RequestDetailsResponse requestDetails) {
        FromUser fromUser = requestDetails.getData().getFromUser();
        if (object instanceof SearchUserDetailsWithoutDetailsResponse) {
            SearchUserDetailsWithoutDetailsResponse response = (SearchUserDetailsWithoutDetailsResponse) object;
            if (TextUtils.isEmpty(ContactUtils.findExistingContact(this,
                    response.getData().getUsername(), new ArrayList<>(), new ArrayList<>()).contactId)) {
                InsertUpdateContactService.startInsertUpdate(this, response.getData().getProfileImage(),
                        response.getData().getFirstName(), response.getData().getLastName(), response.getData().getUsername(),
                        new ArrayList<LoginResponse.Phone>(), new ArrayList<LoginResponse.Email>(),
                        new ArrayList<LoginResponse.Address>());
            } else {
                // The sender is passed as JSON so the service can undo the changes it describes.
                RevertContactService.startRevert(this, new Gson().toJson(fromUser));
            }
        }
        if (object instanceof SearchUserDetailsWithDetailsResponse) {
            SearchUserDetailsWithDetailsResponse response = (SearchUserDetailsWithDetailsResponse) object;
            if (TextUtils.isEmpty(ContactUtils.findExistingContact(this,
                    response.getData().getUsername(), new ArrayList<>(), new ArrayList<>()).contactId)) {
                InsertUpdateContactService.startInsertUpdate(this, response.getData().getProfileImage(),
                        response.getData().getFirstName(), response.getData().getLastName(), response.getData().getUsername(),
                        new ArrayList<LoginResponse.Phone>(response.getData().getPhones()),
                        new ArrayList<LoginResponse.Email>(response.getData().getEmails()),
                        new ArrayList<LoginResponse.Address>(response.getData().getAddresses()));
            } else {
                RevertContactService.startRevert(this, new Gson().toJson(fromUser));
            }
        }
    }

    @Override
    public void onClick(View v) {
        handleItemClick(v);
    }

    private void handleItemClick(View v) {
        // Starts as "" so the equals checks below work on rows that have no object_type tag.
        String objectType = "";
        Object object = v.getTag();
        // the object_type tag tells old values apart from updated ones
        if (v.getTag(R.string.object_type) != null) {
            objectType = (String) v.getTag(R.string.object_type);
        }

        if (object instanceof PhoneChanged) {
            PhoneChanged phoneChanged = (PhoneChanged) object;
            // The country code is joined to the number without a space: code "+44" with new value
            // "7700900" dials "+447700900".
            String phone = objectType.equals("update_phone") ? phoneChanged.getCountryCode()
                    + phoneChanged.getNewValue() : phoneChanged.getCountryCode()
                    + phoneChanged.getOldValue();
            showCallOrSmsDialog(phone);
        } else if (object instanceof Phone) {
            Phone phone = (Phone) object;
            showCallOrSmsDialog(phone.getCountryCode() + phone.getMoreValue());
        } else if (object instanceof EmailChanged) {
            EmailChanged emailChanged = (EmailChanged) object;
            // Rows built by addUpdatedEmailViews mail the new address; rows from
            // addEmailChangeViews have no tag and mail the old one.
            if (objectType.equals("update_email")) {
                sendEmail(new String[]{emailChanged.getNewValue()});
            } else {
                sendEmail(new String[]{emailChanged.getOldValue()});
            }
        } else if (object instanceof Email) {
            Email email = (Email) object;
            sendEmail(new String[]{email.getMoreValue()});
        } else if (object instanceof RemoveAddress) {
            RemoveAddress removeAddress = (RemoveAddress) object;
            openMap(formatRemovedAddress(removeAddress));
        } else if (object instanceof Address) {
            Address address = (Address) object;
            openMap(formatAddress(address));
        } else if (object instanceof RemoveValue) {
            RemoveValue removeValue = (RemoveValue) object;
            if (objectType.equals("old_phone")) {
                // Dialled as stored, with no country code added.
                showCallOrSmsDialog(removeValue.getMoreValue());
            } else if (objectType.equals("old_email")) {
                sendEmail(new String[]{removeValue.getMoreValue()});
            }
        }
    }

    /**
     * Index 0 of the list dials; any other choice opens SMS with the same number.
     */
    private void showCallOrSmsDialog(final String phone) {
        final CharSequence[] items = {"Call", "SMS"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    dialNumber(phone);
                } else {
                    sendSms(phone);
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void openMap(String address) {
        // The zero coordinates leave the map to search by the query; Uri.encode escapes spaces and
        // commas, so "1 Main St, Town" becomes "1%20Main%20St%2C%20Town".
        Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(address));
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        // Limits the intent to the Google Maps app; if it is not installed, resolveActivity
        // returns null and a message is shown instead.
        mapIntent.setPackage("com.google.android.apps.maps");
        if (mapIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(mapIntent);
        } else {
            showMessageText(getString(R.string.google_map_application_is_not_available));
        }
    }

    /**
     * ACTION_SENDTO with a bare "mailto:" lets only email apps answer, and EXTRA_EMAIL fills the
     * recipients from the array. With no such app nothing happens.
     */
    public void sendEmail(String[] email) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, email);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    private void dialNumber(String phone) {
        // ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
        // needed and the user still places the call.
        Intent dial = new Intent(Intent.ACTION_DIAL);
        dial.setData(Uri.parse("tel:" + phone));
        if (dial.resolveActivity(getPackageManager()) != null) {
            startActivity(dial);
        }
    }

    private void sendSms(String phone) {
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        // The "smsto:" scheme opens a messaging app addressed to the number; with no such app
        // nothing happens.
        sendIntent.setData(Uri.parse("smsto:" + phone));
        if (sendIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(sendIntent);
        }
    }

    /**
     * Reverts an applied request in the same order as UpdateSearchTask, but existing contacts are
     * passed to revertContactFromResponse and so to RevertContactService.
     */
    public class RevertSearchTask extends AsyncTask<Void, Void, Void> {

        private RequestDetailsResponse requestDetails;

        public RevertSearchTask(RequestDetailsResponse requestDetailsResponse) {

            this.requestDetails = requestDetailsResponse;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            showProgress();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            final FromUser fromUser = requestDetails.getData().getFromUser();
            Call<JsonObject> searchUserDetails = ApiServices.createSearchUserDetailsService()
                    .searchUserDetails(new SearchUserDetailRequest("", fromUser.getUserId(),
                            getSignedInUserId(), ""));
            try {
                // Blocking call on the background thread; an IOException skips the contact step
                // but onPostExecute still sends the status.
                Response<JsonObject> searchResponse = searchUserDetails.execute();
                if (searchResponse.isSuccessful()
                        && searchResponse.body().get("status").getAsString()
                        .equals("1")) {

                    // The same "is_sender" switch as in UpdateSearchTask picks which response type
                    // is parsed.
                    if (searchResponse.body().getAsJsonObject("data")
                            .get("is_sender").getAsString().equals("0")) {
                        SearchUserDetailsWithoutDetailsResponse response = new Gson().fromJson(searchResponse.body()
                                        .toString(),
                                SearchUserDetailsWithoutDetailsResponse.class);
                        revertContactFromResponse(response, requestDetails);
                    } else {
                        SearchUserDetailsWithDetailsResponse response = new Gson().fromJson(searchResponse.body()
                                        .toString(),
                                SearchUserDetailsWithDetailsResponse.class);
                        revertContactFromResponse(response, requestDetails);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            super.onPostExecute(aVoid);
            // Sends status "0" for the second value, since isUpdated is "1" in this mode, then
            // starts the contact sync.
            updateRequestWhenOnline(requestDetails);
            startContactSync();
        }
    }
}
