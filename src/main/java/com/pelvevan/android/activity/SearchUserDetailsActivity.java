/*
 * Shows one person's profile (name, job and company, photo, phone, email and address rows) and a
 * row of friend-action tabs, and runs those actions against the backend. Each createIntent variant
 * fills extras that readIntentExtras reads in onCreate. The person is then refreshed from the
 * device store and cache, and refreshDisplay paints any cached draft. updateViews either shows a
 * local-only contact with an Invite tab or requests server details, which handleUserDetails turns
 * into tabs, the options menu and merged contact lists. The fields userId, username, person and
 * the two reply models are shared by every later action, so each tab, menu option, photo edit and
 * vCard share depends on the latest reply having been applied.
 */
package com.pelvevan.android.activity;

import static com.pelvevan.android.util.StringUtils.emptyIfNull;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pelvevan.android.R;
import com.pelvevan.android.api.ApiServices;
import com.pelvevan.android.api.requestmodel.ContactSyncRequest;
import com.pelvevan.android.api.requestmodel.ContactsUpdateRequest;
import com.pelvevan.android.api.requestmodel.DeleteFriendRequest;
import com.pelvevan.android.api.requestmodel.GroupPermissionRequest;
import com.pelvevan.android.api.requestmodel.PermissionGrantRequest;
import com.pelvevan.android.api.requestmodel.PhoneNumberRequest;
import com.pelvevan.android.api.requestmodel.SearchUserDetailRequest;
import com.pelvevan.android.api.responsemodel.StatusMessageResponse;
import com.pelvevan.android.api.responsemodel.LoginResponse;
import com.pelvevan.android.api.responsemodel.SearchUserDetailsWithDetailsResponse;
import com.pelvevan.android.api.responsemodel.SearchUserDetailsWithoutDetailsResponse;
import com.pelvevan.android.api.services.SearchUserDetailsService;
import com.pelvevan.android.base.BaseToolBarActivity;
import com.pelvevan.android.bottomsheetdialogfragment.ConfirmBottomSheetDialogFragment;
import com.pelvevan.android.bottomsheetdialogfragment.ContactDetailOptionsDialogFragment;
import com.pelvevan.android.bottomsheetdialogfragment.DeleteBottomSheetDialogFragment;
import com.pelvevan.android.bottomsheetdialogfragment.DeleteContactBottomSheetDialogFragment;
import com.pelvevan.android.bottomsheetdialogfragment.GeneralBottomSheetDialogFragment;
import com.pelvevan.android.cache.ContactPhotoCache;
import com.pelvevan.android.cache.PersonCache;
import com.pelvevan.android.contact.ContactStore;
import com.pelvevan.android.contact.ViaContactStore;
import com.pelvevan.android.customview.RobotoTextView;
import com.pelvevan.android.model.ContactInfo;
import com.pelvevan.android.model.Draft;
import com.pelvevan.android.model.TabData;
import com.pelvevan.android.service.DeleteContactService;
import com.pelvevan.android.service.InsertUpdateContactService;
import com.pelvevan.android.util.BitmapUtils;
import com.pelvevan.android.util.CircleCropTransformation;
import com.pelvevan.android.util.ContactUtils;
import com.pelvevan.android.util.NetworkUtils;
import com.pelvevan.android.util.PrefsManager;
import com.pelvevan.android.util.StringUtils;
import com.pelvevan.android.util.file.FileUtils;

import pub.devrel.easypermissions.EasyPermissions;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.parameter.ImageType;
import ezvcard.property.Address;
import ezvcard.property.Email;
import ezvcard.property.Impp;
import ezvcard.property.Photo;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import pub.devrel.easypermissions.AppSettingsDialog;

/**
 * Implements the listener interfaces of the tab row, the list rows and the bottom-sheet dialogs,
 * so those components call back into this class.
 */
public class SearchUserDetailsActivity extends BaseToolBarActivity
        implements TabLayout.OnTabSelectedListener, View.OnClickListener,
        ConfirmBottomSheetDialogFragment.ConfirmListener,
        ContactDetailOptionsDialogFragment.ContactOptionListener,
        DeleteBottomSheetDialogFragment.DeleteListener,
        DeleteContactBottomSheetDialogFragment.DeleteContactListener, EasyPermissions.PermissionCallbacks {

    /**
     * Passed to the base logging helpers and used for log tags, so every request and response
     * logged here carries this class.
     */
    private static final Class activityClass = SearchUserDetailsActivity.class;

    @BindView(R.id.ll_search_user_details)
    LinearLayout mLinearLayout;

    @BindView(R.id.iv_search_user_details)
    AppCompatImageView mAppCompatImageView;

    @BindView(R.id.tv_search_user_details_full_name)
    RobotoTextView mRobotoTextViewFullName;

    @BindView(R.id.tv_search_user_company_job_title)
    RobotoTextView mRobotoTextViewCompanyJobTitle;

    @BindView(R.id.tl_search_user_details)
    TabLayout mTabLayout;

    @BindView(R.id.tv_search_user_details_username)
    RobotoTextView mRobotoTextViewUsername;

    @BindView(R.id.viewShadow)
    View viewShadow;

    /**
     * Kept only so onDestroy can cancel the details request. Retrofit then calls onFailure, which
     * just prints the stack trace, rather than onResponse.
     */
    private Call<JsonObject> searchCall;

    /**
     * Starts as the UserId extra. updateViews overwrites it with person.userId when a person is
     * present, and handleUserDetails replaces it with the id from the server reply, so later tab
     * and menu actions use the server value.
     */
    private String userId = "";
    /**
     * After a details reply, at most one of these two models is non-null, because
     * handleUserDetails clears the other. Tab actions, group screens and saveContactsLocally
     * choose their data by testing which one is set.
     */
    private SearchUserDetailsWithDetailsResponse withDetailsResponse = null;
    private SearchUserDetailsWithoutDetailsResponse withoutDetailsResponse = null;
    /**
     * Used by requestUserDetails only when userId is empty. Username is the last lookup key after
     * this one.
     */
    private String refCode = "";
    private String username = "";
    private boolean isGroupUser = false;
    /**
     * Target file for the photo flow. createImageFile sets it for camera capture and
     * getFileFromUri sets it for gallery or crop results. handleImageResult then writes it to the
     * device contact.
     */
    private File photoFile;
    /**
     * Rebuilt by showPhoneList and showEmailList on every redraw, so shareMyVcf always sends what
     * is currently displayed.
     */
    private ArrayList<PhoneNumberRequest> phoneItems = new ArrayList<>();
    private ArrayList<String> emailItems = new ArrayList<>();
    private ContactUtils.Person person;
    /**
     * Null until showInviteTab or setupTabs runs showMenuOptions, so the menu button does nothing
     * before the first tab setup.
     */
    private ContactDetailOptionsDialogFragment optionsDialog;
    /**
     * Holds an image result that arrived while the storage or camera permissions were missing.
     * onPermissionsGranted replays it under request code 124.
     */
    private int pendingRequestCode;
    private int pendingResultCode;
    private Intent pendingResultIntent;
    /**
     * Set by every loadUserImage call so that onRestart can repeat the last load after onStop has
     * cleared the Glide request.
     */
    private boolean hasUserImage = false;
    private String lastFullName;
    private byte[] lastPhoto;
    private String lastImageUrl;

    /**
     * The user id goes into the extras bundle, but IsGroupUser is put on the intent directly.
     * readIntentExtras can still read both because getExtras returns the merged extras.
     * IsGroupUser only affects tab visibility when no person is passed.
     */
    public static Intent createIntent(Context context, String userId, boolean isGroup) {
        // args
        Bundle args = new Bundle();
        args.putString("UserId", userId);

        // intent
        Intent i = new Intent(context, SearchUserDetailsActivity.class);
        i.putExtra("IsGroupUser", isGroup);
        i.putExtras(args);
        return i;
    }

    /**
     * Opens the screen by referral code only. userId stays empty, so requestUserDetails looks the
     * user up by refCode.
     */
    public static Intent createIntent(Context context, String refCode) {
        // args
        Bundle args = new Bundle();
        args.putString("RefCode", refCode);

        // intent
        Intent i = new Intent(context, SearchUserDetailsActivity.class);
        i.putExtras(args);
        return i;
    }

    /**
     * Opens the screen for a device contact. Whether the server is queried then depends on the
     * person's userId or IM handle in updateViews.
     */
    public static Intent createIntent(Context context, ContactUtils.Person person) {
        // args
        Bundle args = new Bundle();
        args.putParcelable("Person", person);

        // intent
        Intent i = new Intent(context, SearchUserDetailsActivity.class);
        i.putExtras(args);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // getSupportActionBar is used right after this call, so the base class must set up the
        // toolbar during super.onCreate.
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        // The order matters. Extras must be read before the store refresh, the refreshed person
        // must exist before updateViews chooses a branch, and the receiver is registered last.
        readIntentExtras();
        refreshPersonFromStore();
        updateViews();
        registerContactReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only runs for a device contact with a contactId. The stored copy is merged with the intent
     * person, and the cached person from PersonCache is merged on top. If the store has no such
     * contact, the intent person stays unchanged and the cache is not consulted.
     */
    private void refreshPersonFromStore() {
        if (person != null && !TextUtils.isEmpty(person.contactId)) {
            ContactStore contactStore = ContactStore.create(this);
            ContactUtils.Person storePerson = contactStore.queryContact(person.contactId);
            if (storePerson != null) {
                person = storePerson.mergeFrom(person);
                ContactUtils.Person latestPerson = PersonCache.getInstance().getPerson(person.contactId);
                if (latestPerson != null) {
                    person = latestPerson.mergeFrom(person);
                }
            }
        }
    }

    /**
     * Picks one of three flows. A person without a userId is shown from device data with only an
     * Invite tab. A person with a userId is fetched from the server. With no person, the fetch
     * uses the intent extras.
     */
    private void updateViews() {
        refreshDisplay();
        if (person != null) {
            // Recovers the userId from ContactPhotoCache through the contact's IM handle, so a
            // contact that is linked only by handle still takes the server path.
            if (TextUtils.isEmpty(person.userId) && !TextUtils.isEmpty(person.imHandle)) {
                person.userId = ContactPhotoCache.getInstance().getUserId(person.imHandle);
            }
            // This overwrites any UserId extra with the person's id, which may be null.
            // TextUtils.isEmpty treats null as empty.
            userId = person.userId;
            // Runs refreshDisplay's lists a second time through showPersonDetails, so the device
            // contact's rows replace the draft rows.
            if (TextUtils.isEmpty(userId)) {
                showPersonDetails(person);
                viewShadow.setVisibility(View.VISIBLE);
                mTabLayout.setVisibility(View.VISIBLE);
                showInviteTab();
            } else {
                loadUserDetails(person);
                if (!TextUtils.isEmpty(person.imHandle)) {
                    // Any contact that has an IM handle is marked starred, and starred alone
                    // decides whether the tab row and its shadow are shown.
                    person.starred = true;
                }
                viewShadow.setVisibility(person.starred ? View.VISIBLE : View.GONE);
                mTabLayout.setVisibility(person.starred ? View.VISIBLE : View.GONE);
            }
        } else {
            loadUserDetails(person);
            // Group users get no tab row because friend actions do not apply from that entry
            // point. The details are still loaded.
            if (isGroupUser) {
                mTabLayout.setVisibility(View.GONE);
                viewShadow.setVisibility(View.GONE);
            } else {
                mTabLayout.setVisibility(View.VISIBLE);
                viewShadow.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Any exception is printed and ignored, so onDestroy continues to its remaining cleanup.
     */
    private void unregisterContactReceiver() {
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(contactUpdateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Listens for local "action_contact_update" broadcasts that carry a Person under
     * "contact_data". The receiver is removed in onDestroy.
     */
    private void registerContactReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_contact_update");
        LocalBroadcastManager.getInstance(this).registerReceiver(contactUpdateReceiver, filter);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_search_user_details;
    }

    @Override
    protected int getMenuResId() {
        return R.menu.menu_user_details;
    }

    /**
     * The home arrow ends the screen with a cancel result. The super call still runs for every
     * item, including the two handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finishWithResultCancel();
        } else if (item.getItemId() == R.id.menu_options) {
            showOptionsDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Until tabs are set up optionsDialog is null, so this silently does nothing.
     */
    private void showOptionsDialog() {
        if (optionsDialog != null) {
            showDialogFragment(optionsDialog);
        }
    }

    /**
     * Asks for confirmation with userId as the id. A confirmation arrives in onConfirmed, which
     * unfriends with status "0".
     */
    private void showDeclineRequestDialog() {
        String content = "Do you want to decline this friend request?";
        ConfirmBottomSheetDialogFragment fragment = ConfirmBottomSheetDialogFragment
                .newInstance("Friend Request", content, userId);
        showDialogFragment(fragment);
    }

    /**
     * Renders a device contact with no server account. Example: jobTitle "Engineer" and company
     * "Acme" give "Engineer at Acme", company alone gives "Acme", and a title alone stays as it
     * is.
     */
    private void showPersonDetails(ContactUtils.Person person) {
        if (!TextUtils.isEmpty(person.contactId)) {
            person.photo = ContactUtils.getContactPhoto(this, person.contactId);
            // An empty photo array becomes null so loadUserImage falls through to the URL and then
            // to the letter avatar. Only photos with content are loaded as bytes.
            if (person.photo.length == 0) {
                person.photo = null;
            }
        }
        loadUserImage(person.displayName, person.photo, "");
        mRobotoTextViewFullName.setText(person.displayName);
        mRobotoTextViewUsername.setText(getViaUsername(person));
        // The phone rows must be drawn first because showPhoneList clears the shared layout, while
        // the email and address rows only append.
        showPhoneList(new ArrayList<Object>(person.phones));
        showEmailList(new ArrayList<Object>(person.emails));
        showAddressList(new ArrayList<Object>(person.addresses));

        String jobTitle = person.jobTitle;
        if (!TextUtils.isEmpty(person.company)) {
            jobTitle = TextUtils.isEmpty(jobTitle) ? person.company : jobTitle + " at " + person.company;
        }
        mRobotoTextViewCompanyJobTitle.setText(jobTitle);
    }

    /**
     * Paints a first view before the network reply. Data comes from the ViaContactStore draft
     * saved by an earlier handleUserDetails and is keyed by the signed-in user and displayId. The
     * device person is then layered over it.
     */
    private void refreshDisplay() {
        String fullName = "", username = "", jobTitle = "", companyName = "", imageUrl = "";
        byte[] photo = null;
        ArrayList<Object> phones = new ArrayList<>();
        ArrayList<Object> emails = new ArrayList<>();
        ArrayList<Object> addresses = new ArrayList<>();

        String displayId = "";
        // The userId field wins over person.userId. At onCreate time it still holds the UserId
        // extra, because updateViews has not run yet.
        if (!TextUtils.isEmpty(userId)) {
            displayId = userId;
        }
        if (person != null && TextUtils.isEmpty(displayId)) {
            displayId = person.userId;
        }

        if (!TextUtils.isEmpty(displayId)) {
            ViaContactStore contactStore = ViaContactStore.create(this);
            Draft draft = contactStore.find(getSignedInUserId(), displayId);
            if (draft != null && draft.getData() != null) {
                if (draft.getData().getPhones() != null) {
                    phones.addAll(new ArrayList<>(draft.getData().getPhones()));
                }
                if (draft.getData().getEmails() != null) {
                    emails.addAll(new ArrayList<>(draft.getData().getEmails()));
                }
                if (draft.getData().getAddresses() != null) {
                    addresses.addAll(new ArrayList<>(draft.getData().getAddresses()));
                }
                // Joins first and last name with one space, so an empty last name leaves a
                // trailing space.
                fullName = draft.getData().getFirstName() + " " + draft.getData().getLastName();
                username = draft.getData().getUsername();
                jobTitle = draft.getData().getJobTitle();
                companyName = draft.getData().getCompany();
                if (!TextUtils.isEmpty(companyName)) {
                    jobTitle = TextUtils.isEmpty(jobTitle) ? companyName : jobTitle + " at " + companyName;
                }
                imageUrl = draft.getData().getProfileImage();
            }
        }

        // The person's phones, emails and addresses are merged into the draft lists, and the
        // person's display name always replaces the draft's full name. The draft username is kept
        // unless it is empty.
        if (person != null) {
            mergePhones(person, phones);
            mergeEmails(person, emails);
            mergeAddresses(person, addresses);
            fullName = person.displayName;
            if (TextUtils.isEmpty(username)) {
                username = getViaUsername(person);
            }
            // The person's title only replaces the draft's combined text when the title itself is
            // non-empty. A person with a company but no title keeps the draft's text.
            if (!TextUtils.isEmpty(person.jobTitle)) {
                jobTitle = person.jobTitle;
                if (!TextUtils.isEmpty(person.company)) {
                    jobTitle += " at " + person.company;
                }
            }
            if (!TextUtils.isEmpty(person.contactId)) {
                // Also writes the fetched bytes onto person.photo. Only a non-empty array is
                // passed on as the image, so the draft's imageUrl or the letter avatar is used
                // otherwise.
                person.photo = ContactUtils.getContactPhoto(this, person.contactId);
                if (person.photo.length != 0) {
                    photo = person.photo;
                }
            }
        }

        mRobotoTextViewFullName.setText(fullName);
        mRobotoTextViewUsername.setText(username);
        mRobotoTextViewCompanyJobTitle.setText(jobTitle);
        loadUserImage(fullName, photo, imageUrl);
        showPhoneList(phones);
        showEmailList(emails);
        showAddressList(addresses);
    }

    /**
     * Returns the value of the first IM entry labelled exactly "Via" (case-sensitive), or "" when
     * there is none.
     */
    private String getViaUsername(ContactUtils.Person person) {
        for (ContactUtils.Person.Im im : person.ims) {
            if (im.label.equals("Via")) {
                return im.value;
            }
        }
        return "";
    }

    /**
     * getExtras is dereferenced directly, so the screen must be started with extras, as all three
     * createIntent variants do. Keys that are absent leave the field defaults unchanged.
     */
    private void readIntentExtras() {
        Bundle args = getIntent().getExtras();
        if (args.containsKey("UserId")) {
            userId = args.getString("UserId", "");
        }
        if (args.containsKey("RefCode")) {
            refCode = args.getString("RefCode", "");
        }
        if (args.containsKey("Username")) {
            username = args.getString("Username", "");
        }
        if (args.containsKey("Person")) {
            person = (ContactUtils.Person) args.getParcelable("Person");
        }
        if (args.containsKey("IsGroupUser")) {
            isGroupUser = args.getBoolean("IsGroupUser");
        }
    }

    /**
     * When offline, only a snackbar appears and no request is made, so the screen keeps whatever
     * refreshDisplay drew.
     */
    private void loadUserDetails(ContactUtils.Person person) {
        if (NetworkUtils.isNetworkAvailable(this)) {
            requestUserDetails(userId, refCode, username, person);
        } else {
            showSnackbar(R.string.default_no_internet_connection_message);
        }
    }

    /**
     * Lookup priority is userId, then refCode, then username, and every request carries the
     * signed-in user's id. For example, an intent with both UserId and RefCode extras is looked up
     * by userId alone.
     */
    private void requestUserDetails(String userId, String refCode, String username, final ContactUtils.Person person) {
        SearchUserDetailsService service = ApiServices.createSearchUserDetailsService();
        SearchUserDetailRequest request;
        if (!TextUtils.isEmpty(userId)) {
            // Show details from user id
            request = new SearchUserDetailRequest("", userId, getSignedInUserId(), "");
        } else if (!TextUtils.isEmpty(refCode)) {
            // Show details from ref code
            request = new SearchUserDetailRequest(refCode, "", getSignedInUserId(), "");
        } else {
            // Show details from username
            request = new SearchUserDetailRequest("", "", getSignedInUserId(), username);
        }
        logRequest(activityClass, request.toString());
        searchCall = service.searchUserDetails(request);
        searchCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The reply is read as a raw JsonObject first so status and is_sender can be
                // checked. It is then serialized back to text and parsed into the model that
                // is_sender selects.
                if (response.isSuccessful()) {
                    logResponse(activityClass, response.body().toString());
                    String status = response.body().get("status").getAsString();
                    if (status.equals("1")) {
                        String isSender = response.body().getAsJsonObject("data").get("is_sender").getAsString();
                        // An is_sender of "0" selects the model without contact lists. Any other
                        // value selects the model with phones, emails and addresses.
                        if (isSender.equals("0")) {
                            Gson g = new Gson();
                            SearchUserDetailsWithoutDetailsResponse responseNew =
                                    g.fromJson(response.body().toString(), SearchUserDetailsWithoutDetailsResponse.class);
                            handleUserDetails(responseNew, person);
                        } else {
                            Gson g = new Gson();
                            SearchUserDetailsWithDetailsResponse responseNew =
                                    g.fromJson(response.body().toString(), SearchUserDetailsWithDetailsResponse.class);
                            handleUserDetails(responseNew, person);
                        }
                    } else {
                        // A non-"1" status is passed to the base class's message helper, and an
                        // unsuccessful HTTP code goes to handleErrorResponse.
                        showMessageFromBody(response);
                    }
                } else {
                    handleErrorResponse(response);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A network failure is only printed, so the user sees nothing beyond the earlier
                // cached display.
                if (t != null) {
                    t.printStackTrace();
                }
            }
        });
    }

    /**
     * Applies one server reply. It stores the model, rebuilds the tabs, collects the server's
     * contact lists, fills the name, username, job text and image, and merges in device contact
     * data. With a person given, the person's display name and IM handle override the server
     * values.
     */
    private void handleUserDetails(Object response, ContactUtils.Person person) {
        String image, fullName, userId, status, name = "", company = "", jobTitle = "";
        ArrayList<Object> phones = new ArrayList<>();
        ArrayList<Object> emails = new ArrayList<>();
        ArrayList<Object> addresses = new ArrayList<>();

        // Only the detailed reply carries phones, emails, addresses, a group id and group
        // permissions. It is also saved to ViaContactStore, which is where refreshDisplay reads
        // its draft on the next visit.
        if (response instanceof SearchUserDetailsWithDetailsResponse) {
            withDetailsResponse = (SearchUserDetailsWithDetailsResponse) response;
            withoutDetailsResponse = null;
            image = withDetailsResponse.getData().getProfileImage();
            status = withDetailsResponse.getData().getRequestType();
            userId = withDetailsResponse.getData().getUserId();
            setupTabs(status, userId, withDetailsResponse.getData().getGroupId(), withDetailsResponse.getData().getGroupPermission());
            phones.addAll(new ArrayList<>(withDetailsResponse.getData().getPhones()));
            emails.addAll(new ArrayList<>(withDetailsResponse.getData().getEmails()));
            addresses.addAll(new ArrayList<>(withDetailsResponse.getData().getAddresses()));
            ViaContactStore contactStore = ViaContactStore.create(this);
            contactStore.save(withDetailsResponse.getData());
        } else {
            withoutDetailsResponse = (SearchUserDetailsWithoutDetailsResponse) response;
            withDetailsResponse = null;
            image = withoutDetailsResponse.getData().getProfileImage();
            status = withoutDetailsResponse.getData().getRequestType();
            userId = withoutDetailsResponse.getData().getUserId();
            // The reply without details still gets tabs, but with an empty group id and no tags.
            setupTabs(status, userId, "", new ArrayList<String>());
        }

        // The ternaries take withoutDetailsResponse whenever it is non-null. Each reply clears the
        // other model's field, so the latest reply is the source here.
        fullName = withoutDetailsResponse == null ?
                withDetailsResponse.getData().getFirstName() + " " + withDetailsResponse.getData().getLastName() :
                withoutDetailsResponse.getData().getFirstName() + " " + withoutDetailsResponse.getData().getLastName();

        name = withoutDetailsResponse == null ?
                withDetailsResponse.getData().getUsername() : withoutDetailsResponse.getData().getUsername();

        jobTitle = withoutDetailsResponse == null ?
                withDetailsResponse.getData().getJobTitle() : withoutDetailsResponse.getData().getJobTitle();

        company = withoutDetailsResponse == null ?
                withDetailsResponse.getData().getCompany() : withoutDetailsResponse.getData().getCompany();

        // The screen's userId and username are replaced with those the server returned, which later
        // tab actions and dialogs use.
        this.userId = withoutDetailsResponse == null ?
                withDetailsResponse.getData().getUserId() : withoutDetailsResponse.getData().getUserId();
        this.username = name;

        if (person != null) {
            fullName = person.displayName;
            if (!TextUtils.isEmpty(person.imHandle)) {
                name = person.imHandle;
            }
            // Merging mutates the server lists in place and appends device entries that the server
            // does not already list. The lists are then redrawn in the required phone, email,
            // address order.
            mergePhones(person, phones);
            mergeEmails(person, emails);
            mergeAddresses(person, addresses);
            showPhoneList(phones);
            showEmailList(emails);
            showAddressList(addresses);
            mRobotoTextViewFullName.setText(fullName);
            if (!TextUtils.isEmpty(name)) {
                mRobotoTextViewUsername.setText(name);
            }
            // A non-empty person.photo takes priority over the server image URL inside
            // loadUserImage.
            loadUserImage(fullName, person.photo, image);
        } else {
            // Without a person, the lists are drawn only after a background lookup finds a
            // matching device contact. Until then the rows from refreshDisplay stay on screen.
            loadMergedContactData(phones, emails, addresses);
            mRobotoTextViewFullName.setText(fullName);
            if (!TextUtils.isEmpty(name)) {
                mRobotoTextViewUsername.setText(name);
            }
            loadUserImage(fullName, null, image);
        }

        String jobTitleAtCompany = jobTitle;
        if (!TextUtils.isEmpty(company)) {
            jobTitleAtCompany = TextUtils.isEmpty(jobTitle) ? company : jobTitle + " at " + company;
        }

        // Writes the server title and company to the field person, even when the parameter is a
        // different, updated person. onPersonUpdated later copies these non-empty values onto the
        // updated records.
        if (this.person != null) {
            this.person.jobTitle = jobTitle;
            this.person.company = company;
        }
        mRobotoTextViewCompanyJobTitle.setText(jobTitleAtCompany);
    }

    /**
     * Observable.just("") only starts the chain. The first step looks for a device contact that
     * matches the reply's username, and for detailed replies also its phones and emails. The
     * second step loads that contact as a Person. Both steps run on the io scheduler, and the
     * merge and redraw run on the main thread.
     */
    private void loadMergedContactData(final ArrayList<Object> phones, final ArrayList<Object> emails,
                                       final ArrayList<Object> addresses) {
        Observable.just("")
                .map(new Func1<String, ContactUtils.ContactRef>() {
                    @Override
                    public ContactUtils.ContactRef call(String s) {
                        ContactUtils.ContactRef contactRef = null;
                        // The reply fields are read when the chain runs, not when this method was
                        // called, so whichever model is set at that moment is used.
                        if (withDetailsResponse != null) {
                            contactRef = ContactUtils.findExistingContact(
                                    SearchUserDetailsActivity.this,
                                    withDetailsResponse.getData().getUsername(),
                                    withDetailsResponse.getData().getPhones(),
                                    withDetailsResponse.getData().getEmails());
                        } else if (withoutDetailsResponse != null) {
                            contactRef = ContactUtils.findExistingContact(
                                    SearchUserDetailsActivity.this,
                                    withoutDetailsResponse.getData().getUsername(),
                                    new ArrayList<LoginResponse.Phone>(),
                                    new ArrayList<LoginResponse.Email>());
                        }
                        return contactRef;
                    }
                })
                .map(new Func1<ContactUtils.ContactRef, ContactUtils.Person>() {
                    @Override
                    public ContactUtils.Person call(ContactUtils.ContactRef contactRef) {
                        ContactUtils.Person person = null;
                        if (withDetailsResponse != null) {
                            ContactInfo contactInfo = new ContactInfo(
                                    contactRef.contactId,
                                    withDetailsResponse.getData().getFirstName() + " " + withDetailsResponse.getData().getLastName(), "");
                            person = ContactUtils.loadPerson(SearchUserDetailsActivity.this, contactInfo);
                        } else if (withoutDetailsResponse != null) {
                            ContactInfo contactInfo = new ContactInfo(
                                    contactRef.contactId,
                                    withoutDetailsResponse.getData().getFirstName() + " " + withoutDetailsResponse.getData().getLastName(), "");
                            person = ContactUtils.loadPerson(SearchUserDetailsActivity.this, contactInfo);
                        }
                        return person;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ContactUtils.Person>() {
                    @Override
                    public void call(ContactUtils.Person person) {
                        // The lists are redrawn only when a device contact was loaded. The three
                        // calls keep the order that showPhoneList's layout clearing requires.
                        if (person != null) {
                            mergePhones(person, phones);
                            mergeEmails(person, emails);
                            mergeAddresses(person, addresses);
                            showPhoneList(phones);
                            showEmailList(emails);
                            showAddressList(addresses);
                        }
                    }
                });
    }

    /**
     * Appends device phones that are missing from the given list, comparing numbers after
     * ContactUtils.formatPhoneNumber. A non-empty list must hold only LoginResponse.Phone, because
     * its elements are read through that type. An empty list just receives every device phone.
     */
    private void mergePhones(ContactUtils.Person person, ArrayList<Object> phones) {
        if (phones.size() > 0) {
            LoginResponse.Phone phone;
            ArrayList<LoginResponse.Phone> backendPhones = (ArrayList<LoginResponse.Phone>) (ArrayList) phones;
            HashMap<String, LoginResponse.Phone> diffPhones = new HashMap<>();
            Iterator iterator = person.phones.iterator();
            while (iterator.hasNext()) {
                ContactUtils.Person.Phone contactPhone = (ContactUtils.Person.Phone) iterator.next();
                // A device number goes into the map when it differs from at least one listed
                // number. Keying by the formatted number collapses device duplicates. Example:
                // list [A] and device [A, B] puts only B, because A matches the single entry.
                for (LoginResponse.Phone backendPhone : backendPhones) {
                    if (!ContactUtils.formatPhoneNumber(contactPhone.number).equals(ContactUtils.formatPhoneNumber(backendPhone.getMoreValue()))) {
                        phone = new LoginResponse.Phone();
                        phone.setLabel(contactPhone.label);
                        phone.setMoreValue(contactPhone.number);
                        diffPhones.put(ContactUtils.formatPhoneNumber(contactPhone.number), phone);
                    }
                }

            }

            // Only map entries that match no listed number are appended. In the example, B is
            // appended and the result is [A, B]. Appended phones carry the device label and number
            // but no country code.
            for (Map.Entry<String, LoginResponse.Phone> entrySet : diffPhones.entrySet()) {
                boolean isExisting = false;
                for (LoginResponse.Phone backendPhone : backendPhones) {
                    if (ContactUtils.formatPhoneNumber(entrySet.getKey()).equals(ContactUtils.formatPhoneNumber(backendPhone.getMoreValue()))) {
                        isExisting = true;
                        break;
                    }
                }
                if (!isExisting) {
                    backendPhones.add(entrySet.getValue());
                }
            }

        } else {
            for (ContactUtils.Person.Phone contactPhone : person.phones) {
                LoginResponse.Phone phone = new LoginResponse.Phone();
                phone.setLabel(contactPhone.label);
                phone.setMoreValue(contactPhone.number);
                phones.add(phone);
            }
        }
    }

    private void mergeEmails(ContactUtils.Person person, ArrayList<Object> emails) {
        if (emails.size() > 0) {
            LoginResponse.Email email;
            ArrayList<LoginResponse.Email> backendEmails = (ArrayList<LoginResponse.Email>) (ArrayList) emails;
            HashMap<String, LoginResponse.Email> diffEmails = new HashMap<>();

            Iterator iterator = person.emails.iterator();
            while (iterator.hasNext()) {
                ContactUtils.Person.Email contactEmail = (ContactUtils.Person.Email) iterator.next();
                for (LoginResponse.Email backendEmail : backendEmails) {
                    if (!contactEmail.value.equalsIgnoreCase(backendEmail.getMoreValue())) {
                        email = new LoginResponse.Email();
                        email.setLabel(contactEmail.label);
                        email.setMoreValue(contactEmail.value);

                        diffEmails.put(contactEmail.value, email);
                    }
                }
            }

            for (Map.Entry<String, LoginResponse.Email> entrySet : diffEmails.entrySet()) {
                boolean isExisting = false;
                for (LoginResponse.Email backendEmail : backendEmails) {
                    if (entrySet.getKey().equalsIgnoreCase(backendEmail.getMoreValue())) {
                        isExisting = true;
                        break;
                    }
                }
                if (!isExisting) {
                    backendEmails.add(entrySet.getValue());
                }
            }
        } else {
            for (ContactUtils.Person.Email contactEmail : person.emails) {
                LoginResponse.Email email = new LoginResponse.Email();
                email.setLabel(contactEmail.label);
                email.setMoreValue(contactEmail.value);
                emails.add(email);
            }
        }
    }

    /**
     * Addresses are compared as one string: the list side is street one, street two, city, state
     * and country, and the device side is street, city, region and country. Both are concatenated,
     * passed through StringUtils.sanitize, and compared ignoring case.
     */
    private void mergeAddresses(ContactUtils.Person person, ArrayList<Object> addresses) {
        if (addresses.size() > 0) {
            LoginResponse.Address address;
            ArrayList<LoginResponse.Address> backendAddresses = (ArrayList<LoginResponse.Address>) (ArrayList) addresses;
            HashMap<String, LoginResponse.Address> diffAddresses = new HashMap<>();

            Iterator iterator = person.addresses.iterator();
            while (iterator.hasNext()) {
                ContactUtils.Person.Address contactAddress = (ContactUtils.Person.Address) iterator.next();
                for (LoginResponse.Address backendAddress : backendAddresses) {
                    String backendAddress2 = backendAddress.getStreetOne() + backendAddress.getStreetTwo() +
                            backendAddress.getCity() + backendAddress.getState() + backendAddress.getCountry();

                    backendAddress2 = StringUtils.sanitize(backendAddress2);
                    String contactAddress2 = emptyIfNull(contactAddress.street) + emptyIfNull(contactAddress.city) +
                            emptyIfNull(contactAddress.region) + emptyIfNull(contactAddress.country);
                    contactAddress2 = StringUtils.sanitize(contactAddress2);
                    if (!backendAddress2.equalsIgnoreCase(contactAddress2)) {
                        address = new LoginResponse.Address();
                        address.setLabel(contactAddress.label);
                        address.setStreetOne(contactAddress.street);
                        address.setStreetTwo("");
                        address.setCity(contactAddress.city);
                        address.setState(contactAddress.region);
                        address.setCountry(contactAddress.country);
                        // The sanitized device string is the map key, so the second pass compares
                        // it directly against each sanitized list string. The device region is
                        // stored as the state and the second street line stays empty.
                        diffAddresses.put(contactAddress2, address);
                    }
                }
            }

            for (Map.Entry<String, LoginResponse.Address> entrySet : diffAddresses.entrySet()) {
                boolean isExisting = false;
                for (LoginResponse.Address backendAddress : backendAddresses) {
                    String backendAddress2 = backendAddress.getStreetOne() + backendAddress.getStreetTwo() +
                            backendAddress.getCity() + backendAddress.getState() + backendAddress.getCountry();

                    backendAddress2 = StringUtils.sanitize(backendAddress2);
                    String contactAddress2 = entrySet.getKey();
                    if (contactAddress2.equalsIgnoreCase(backendAddress2)) {
                        isExisting = true;
                        break;
                    }
                }
                if (!isExisting) {
                    backendAddresses.add(entrySet.getValue());
                }
            }
        } else {
            for (ContactUtils.Person.Address contactAddress : person.addresses) {
                LoginResponse.Address address = new LoginResponse.Address();
                address.setLabel(contactAddress.label);
                address.setStreetOne(contactAddress.street);
                address.setStreetTwo("");
                address.setCity(contactAddress.city);
                address.setState(contactAddress.region);
                address.setCountry(contactAddress.country);
                addresses.add(address);
            }
        }
    }

    /**
     * Image priority is non-empty photo bytes, then the URL, then a letter avatar built from the
     * full name in gray and white. Whichever source is used is circle-cropped, with placeholder
     * and error drawables. The arguments are remembered for onRestart.
     */
    private void loadUserImage(String fullName, byte[] photo, String imageUrl) {
        // Returns before recording anything when the view is not bound, so onRestart will not
        // retry that call.
        if (getApplicationContext() == null || mAppCompatImageView == null) {
            return;
        }
        hasUserImage = true;
        lastFullName = fullName;
        lastPhoto = photo;
        lastImageUrl = imageUrl;
        com.bumptech.glide.DrawableRequestBuilder<?> builder = null;
        if (photo != null && photo.length > 0) {
            builder = Glide.with(this).load(photo);
        } else if (!TextUtils.isEmpty(imageUrl)) {
            builder = Glide.with(this).load(imageUrl);
        }

        if (builder == null) {
            byte[] icon = BitmapUtils.createLetterAvatar(
                    fullName, ContextCompat.getColor(SearchUserDetailsActivity.this, R.color.color_gray),
                    Color.WHITE, BitmapUtils.AvatarSize.SMALL);
            builder = Glide.with(this).load(icon);
        }
        builder.transform(new CircleCropTransformation(this))
                .placeholder(R.drawable.ic_default_image_settings_new)
                .error(R.drawable.ic_default_image_settings)
                .into(mAppCompatImageView);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops and clears the pending or shown image when the screen stops. This is why onRestart
        // has to load it again.
        if (mAppCompatImageView != null) {
            Glide.clear(mAppCompatImageView);
        }
    }

    /**
     * Loads the last requested image again when the screen becomes visible after a stop.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (hasUserImage) {
            loadUserImage(lastFullName, lastPhoto, lastImageUrl);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the ViaContactStore, unregisters the contact broadcast receiver, and cancels
        // any outstanding details request.
        ViaContactStore.create(this).release();
        unregisterContactReceiver();
        if (searchCall != null) {
            searchCall.cancel();
        }
    }

    /**
     * The input is parsed with ContactUtils.defaultRegion as the default region and reformatted in
     * international style. Callers pass the country code and number already joined.
     */
    private String formatInternational(String phoneNumber) {
        com.google.i18n.phonenumbers.PhoneNumberUtil phoneUtil = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();
        try {
            phoneNumber = phoneUtil.format(phoneUtil.parse(phoneNumber, ContactUtils.defaultRegion),
                    com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (Exception e) {
            // Unparsable numbers are shown as they are
        }
        return phoneNumber;
    }

    /**
     * Each result may be either a server phone or a device phone, and device phones are converted
     * first. The whole shared layout is cleared here, which also removes email and address rows,
     * so this call must come first in any redraw.
     */
    private void showPhoneList(List<Object> results) {
        if (results != null) {
            phoneItems.clear();
            mLinearLayout.removeAllViews();
            for (Object result : results) {
                LoginResponse.Phone phoneNo;
                if (result instanceof LoginResponse.Phone) {
                    phoneNo = (LoginResponse.Phone) result;
                } else {
                    ContactUtils.Person.Phone contactPhone = (ContactUtils.Person.Phone) result;
                    phoneNo = new LoginResponse.Phone();
                    phoneNo.setLabel(contactPhone.label);
                    phoneNo.setMoreValue(contactPhone.number);
                    // Device phones carry their normalized number in the country-code slot, so the
                    // display text and the call and SMS URIs prepend it to the raw number.
                    phoneNo.setCountryCode(contactPhone.normalizedNumber);
                }
                // Collected for sharing the vCard
                phoneItems.add(new PhoneNumberRequest(phoneNo.getCountryCode(),
                        ContactUtils.formatPhoneNumber(phoneNo.getMoreValue())));

                View view = LayoutInflater.from(this).inflate(R.layout.layout_list_item_label_content, null);
                // The model is stored as the view tag, and onClick reads it to choose call, SMS,
                // email or map.
                view.setTag(phoneNo);
                ((RobotoTextView) view.findViewById(R.id.tv_list_item_profile_title)).setText(phoneNo.getLabel());
                ((RobotoTextView) view.findViewById(R.id.tv_list_item_profile_content)).setText(
                        formatInternational(phoneNo.getCountryCode() + phoneNo.getMoreValue()));
                ((RobotoTextView) view.findViewById(R.id.tv_list_item_profile_content)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_phone_no, 0);
                view.setOnClickListener(this);
                mLinearLayout.addView(view);
            }
        }
    }

    /**
     * Converts device emails the same way, but only emailItems is cleared. Rows are appended after
     * the phone rows.
     */
    private void showEmailList(List<Object> results) {
        if (results != null) {
            emailItems.clear();
            for (Object result : results) {
                LoginResponse.Email email;
                if (result instanceof LoginResponse.Email) {
                    email = (LoginResponse.Email) result;
                } else {
                    ContactUtils.Person.Email contactEmail = (ContactUtils.Person.Email) result;
                    email = new LoginResponse.Email();
                    email.setLabel(contactEmail.label);
                    email.setMoreValue(contactEmail.value);
                }
                emailItems.add(email.getMoreValue());
                View view = LayoutInflater.from(this).inflate(R.layout.layout_list_item_label_content, null);
                view.setTag(email);
                ((RobotoTextView) view.findViewById(R.id.tv_list_item_profile_title)).setText(email.getLabel());
                ((RobotoTextView) view.findViewById(R.id.tv_list_item_profile_content)).setText(email.getMoreValue());
                ((RobotoTextView) view.findViewById(R.id.tv_list_item_profile_content)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_username, 0);
                view.setOnClickListener(this);
                mLinearLayout.addView(view);
            }
        }
    }

    /**
     * Appends address rows after the phone and email rows. It keeps no separate list, because
     * addresses are not part of the shared vCard request.
     */
    private void showAddressList(List<Object> results) {
        if (results != null) {
            for (Object result : results) {
                LoginResponse.Address address;
                if (result instanceof LoginResponse.Address) {
                    address = (LoginResponse.Address) result;
                } else {
                    ContactUtils.Person.Address contactAddress = (ContactUtils.Person.Address) result;
                    address = new LoginResponse.Address();
                    address.setLabel(contactAddress.label);
                    address.setStreetOne(contactAddress.street);
                    address.setStreetTwo("");
                    address.setCity(contactAddress.city);
                    address.setState(contactAddress.region);
                    address.setCountry(contactAddress.country);
                }
                View view = LayoutInflater.from(this).inflate(R.layout.layout_list_item_label_content, null);
                view.setTag(address);
                ((RobotoTextView) view.findViewById(R.id.tv_list_item_profile_title)).setText(address.getLabel());
                ((RobotoTextView) view.findViewById(R.id.tv_list_item_profile_content)).setText(formatAddress(address));
                ((RobotoTextView) view.findViewById(R.id.tv_list_item_profile_content)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_address, 0);
                view.setOnClickListener(this);
                mLinearLayout.addView(view);
            }
        }
    }

    /**
     * The row's tag decides the action. Views whose tag is none of the three model types do
     * nothing.
     */
    @Override
    public void onClick(View v) {
        final Object target = v.getTag();
        showContactActionDialog(target);
    }

    /**
     * Joins the non-empty parts in the fixed order street one, street two, city, state, country,
     * pincode. Example: street "1 Main St", city "Springfield" and country "US" give "1 Main St,
     * Springfield, US".
     */
    public String formatAddress(LoginResponse.Address address) {
        List<String> strings = new LinkedList<>();

        if (!TextUtils.isEmpty(address.getStreetOne())) {
            strings.add(address.getStreetOne());
        }

        if (!TextUtils.isEmpty(address.getStreetTwo())) {
            strings.add(address.getStreetTwo());
        }

        if (!TextUtils.isEmpty(address.getCity())) {
            strings.add(address.getCity());
        }

        if (!TextUtils.isEmpty(address.getState())) {
            strings.add(address.getState());
        }

        if (!TextUtils.isEmpty(address.getCountry())) {
            strings.add(address.getCountry());
        }

        if (!TextUtils.isEmpty(address.getPincode())) {
            strings.add(address.getPincode());
        }

        return TextUtils.join(", ", strings);
    }

    /**
     * Phones open a Call or SMS chooser, where index 0 dials and any other index sends an SMS.
     * Emails and addresses act immediately.
     */
    private void showContactActionDialog(final Object target) {
        if (target instanceof LoginResponse.Phone) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            CharSequence[] items = new CharSequence[]{"Call", "SMS"};
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        dialPhone((LoginResponse.Phone) target);
                    } else {
                        sendSms((LoginResponse.Phone) target);
                    }
                }
            });
            builder.create().show();
        } else if (target instanceof LoginResponse.Email) {
            sendEmail(new String[]{((LoginResponse.Email) target).getMoreValue()});
        } else if (target instanceof LoginResponse.Address) {
            openMap((LoginResponse.Address) target);
        }
    }

    /**
     * Builds geo:0,0?q=<encoded address>, which asks for a search rather than a fixed point, and
     * pins the intent to the named maps package. If that app is not installed, a message is shown.
     */
    private void openMap(LoginResponse.Address address) {
        String label = formatAddress(address);
        String uriBegin = "geo:0,0";
        String query = "q=" + Uri.encode(label);
        String uriString = uriBegin + "?" + query;
        Uri uri = android.net.Uri.parse(uriString);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        final String GOOGLE_MAP_PACKAGE = "com.google.android.apps.maps";
        intent.setPackage(GOOGLE_MAP_PACKAGE);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            showMessageText(getString(R.string.google_map_application_is_not_available));
        }
    }

    /**
     * ACTION_SENDTO with a bare mailto: URI restricts the choice to email apps. If none is
     * installed, nothing happens.
     */
    public void sendEmail(String[] emails) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, emails);
        if (emailIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(emailIntent);
        }
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, so no call-phone permission is
     * needed. The number is the country code joined to the stored number.
     */
    private void dialPhone(LoginResponse.Phone phone) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + getFullPhoneNumber(phone)));
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * Plain concatenation of country code and number, with no separator.
     */
    private String getFullPhoneNumber(LoginResponse.Phone phone) {
        return phone.getCountryCode() + phone.getMoreValue();
    }

    /**
     * Opens an SMS app addressed to the same joined number. If none is installed, nothing happens.
     */
    private void sendSms(LoginResponse.Phone phone) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("smsto:" + getFullPhoneNumber(phone)));
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * Used for device contacts without an account. The listener is removed while the tabs are
     * rebuilt, because adding the first tab selects it, and that must not trigger the invite.
     */
    private void showInviteTab() {
        mTabLayout.removeOnTabSelectedListener(this);
        mTabLayout.removeAllTabs();
        ArrayList<TabData> tabData = new ArrayList<>();
        // Type 19 routes to inviteContacts in handleTabAction. The single tab has no icon, so only
        // the title is scaled.
        tabData.add(new TabData(19, 0, "Invite", "", "", null, ""));
        for (TabData data : tabData) {
            TabLayout.Tab tab = mTabLayout.newTab();
            if (data.getIcon() != 0) {
                tab.setIcon(data.getIcon());
            }
            SpannableString s = new SpannableString(data.getTitle());
            s.setSpan(new RelativeSizeSpan(1.2f), 0, data.getTitle().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tab.setText(s);
            tab.setTag(data);
            mTabLayout.addTab(tab);
        }
        mTabLayout.addOnTabSelectedListener(this);
        // Builds the options menu for a device-only contact. The marker string goes where a server
        // request status otherwise goes.
        showMenuOptions("from_native_contact");
    }

    /**
     * Maps the reply's request-type status to a tab set: "0" gives Add, Custom and Add to Group,
     * "1" a single Pending Request, "2" Accept, Custom, Add to group and Not Now, and "3" Custom,
     * Change Group and Remove. Any other value leaves no tabs.
     */
    private void setupTabs(String status, String userId, String groupId, List<String> tags) {
        // Detached during the rebuild so the automatic selection of the first new tab does not
        // start its action.
        mTabLayout.removeOnTabSelectedListener(this);
        mTabLayout.removeAllTabs();
        ArrayList<TabData> tabData = new ArrayList<>();
        switch (status) {
            case "0":
                tabData.add(new TabData(11,
                        R.drawable.ic_accept, "Add", userId, groupId, tags, status));
                tabData.add(new TabData(12,
                        R.drawable.ic_custom, "Custom", userId, groupId, tags, status));
                tabData.add(new TabData(13,
                        R.drawable.ic_add_to_group, "Add to Group", userId, groupId, tags, status));

                break;

            case "1":
                tabData.add(new TabData(14,
                        0, "Pending Request", userId, groupId, tags, status));
                break;

            case "2":
                tabData.add(new TabData(15, R.drawable.ic_accept,
                        "Accept", userId, groupId, tags, status));
                tabData.add(new TabData(12,
                        R.drawable.ic_custom, "Custom", userId, groupId, tags, status));
                tabData.add(new TabData(13,
                        R.drawable.ic_add_to_group, "Add to group", userId, groupId, tags, status));
                tabData.add(new TabData(16,
                        R.drawable.ic_not_now, "Not Now", userId, groupId, tags, status));
                break;

            case "3":
                tabData.add(new TabData(12,
                        R.drawable.ic_custom, "Custom", userId, groupId, tags, status));
                tabData.add(new TabData(17,
                        R.drawable.ic_add_to_group, "Change Group", userId, groupId, tags, status));
                tabData.add(new TabData(18,
                        R.drawable.ic_not_now, "Remove", userId, groupId, tags, status));
                break;
        }
        // The menu is rebuilt for every status, including values that produce no tabs.
        showMenuOptions(status);

        for (TabData data : tabData) {
            TabLayout.Tab tab = mTabLayout.newTab();
            if (data.getIcon() != 0) {
                tab.setIcon(data.getIcon());
            }
            SpannableString s = new SpannableString(data.getTitle());
            // The lone Pending Request title is enlarged, while titles in multi-tab sets are
            // shrunk so they fit.
            if (data.getTitle().equals("Pending Request")) {
                s.setSpan(new RelativeSizeSpan(1.2f), 0, data.getTitle().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                s.setSpan(new RelativeSizeSpan(0.8f), 0, data.getTitle().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            tab.setText(s);
            tab.setTag(data);
            mTabLayout.addTab(tab);
        }
        mTabLayout.addOnTabSelectedListener(this);
    }

    /**
     * A new dialog is created on each call with the current person and status, replacing the
     * previous one. Its listener is this activity, so button clicks arrive in onOptionSelected.
     */
    private void showMenuOptions(String status) {
        String title = "Menu";
        optionsDialog = ContactDetailOptionsDialogFragment.newInstance(title, status, person);
        optionsDialog.setListener(this);
    }

    /**
     * Every selection runs the tab's action.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        handleTabAction(tab);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    /**
     * The first tab is auto-selected when added, so tapping it produces only a reselect event.
     * Handling reselect lets that tab act too.
     */
    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        handleTabAction(tab);
    }

    /**
     * The network is checked before any action, so even the no-op Pending Request tab shows the
     * offline snackbar when offline.
     */
    private void handleTabAction(TabLayout.Tab tab) {

        if (NetworkUtils.isNetworkAvailable(this)) {
            TabData tabData = (TabData) tab.getTag();
            switch (tabData.getType()) {
                case 11:
                    sendFriendRequest(tabData);
                    break;

                case 14:
                    noOp();
                    break;

                case 12:
                    openCustomActivity(tabData);
                    break;

                case 13:
                    openAddToGroup(tabData);
                    break;

                case 15:
                    acceptFriendRequest(tabData);
                    break;

                case 16:
                    reloadDetails();
                    break;

                case 17:
                    openChangeGroup(tabData);
                    break;

                case 18:
                    // Remove takes the friend id from the tab and the display name from whichever
                    // reply model is present.
                    String friendId = tabData.getUserId();
                    String name;
                    if (withDetailsResponse == null) {
                        name = withoutDetailsResponse.getData().getUsername();
                    } else {
                        name = withDetailsResponse.getData().getUsername();
                    }
                    showDeleteDialog(friendId, name);
                    break;

                case 19:
                   inviteContacts();
                   break;
            }
        } else {
            showSnackbar(R.string.default_no_internet_connection_message);
        }
    }

    /**
     * Confirmation arrives through onDeleteRequested.
     */
    private void showDeleteDialog(String friendId, String username) {
        showDialogFragment(DeleteBottomSheetDialogFragment.newInstance(friendId, username));
    }

    /**
     * Target of the Pending Request tab, which has no action.
     */
    private void noOp() {
    }

    /**
     * Ends the screen with RESULT_OK instead of reloading in place. Friend request, Not Now, group
     * and custom results and contact deletion all finish through this.
     */
    private void reloadDetails() {
        finishWithResultOk();
    }

    /**
     * Both reply models are passed as JSON, and Gson writes a null model as the text "null".
     * Result code 118 is handled in onActivityResult.
     */
    private void openCustomActivity(TabData tabData) {
        launchIntentForResult(CustomActivity.newIntent(this,
                tabData.getTags(),
                tabData.getUserId(),
                tabData.getStatus(),
                new Gson().toJson(withoutDetailsResponse, SearchUserDetailsWithoutDetailsResponse.class),
                new Gson().toJson(withDetailsResponse, SearchUserDetailsWithDetailsResponse.class)), 118);
    }

    /**
     * Uses the same group screen as openAddToGroup, but under request code 117, with the tab's
     * current group id.
     */
    private void openChangeGroup(TabData tabData) {
        launchIntentForResult(ChooseGroupActivity.createIntent(this, tabData.getGroupId(), tabData.getUserId(), tabData.getStatus(),
                new Gson().toJson(withoutDetailsResponse, SearchUserDetailsWithoutDetailsResponse.class),
                new Gson().toJson(withDetailsResponse, SearchUserDetailsWithDetailsResponse.class)), 117);
    }

    /**
     * Request code 116. A RESULT_OK return finishes this screen as well.
     */
    private void openAddToGroup(TabData tabData) {
        launchIntentForResult(ChooseGroupActivity.createIntent(this, tabData.getGroupId(), tabData.getUserId(),
                tabData.getStatus(), new Gson().toJson(withoutDetailsResponse, SearchUserDetailsWithoutDetailsResponse.class),
                new Gson().toJson(withDetailsResponse, SearchUserDetailsWithDetailsResponse.class)), 116);
    }

    /**
     * Needs the stored LoginResponse JSON for the signed-in user's default group. If it is
     * missing, the method returns before showProgress, so no spinner is left on screen.
     */
    private void acceptFriendRequest(TabData tabData) {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showSnackbar(R.string.default_no_internet_connection_message);
        } else {
            Gson g = new Gson();
            LoginResponse loginResponse = g.fromJson(PrefsManager.getInstance(this).getString("LoginResponse"), LoginResponse.class);

            if (loginResponse == null || loginResponse.getData() == null) {
                return;
            }
            String userGroupId = loginResponse.getData().getDefaultGroupId();

            showProgress();
            final GroupPermissionRequest request =
                    new GroupPermissionRequest(getSignedInUserId(), null, tabData.getUserId(), userGroupId);
            ApiServices.createAcceptFriendRequestService().acceptFriendRequest(request).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    hideProgress();
                    if (response.isSuccessful()) {
                        String status = response.body().get("status").getAsString();
                        // On status "1", the server message is shown, the user is saved as a
                        // device contact, and the screen finishes with RESULT_OK.
                        if (status.equals("1")) {
                            Gson gson = new Gson();
                            StatusMessageResponse validateResponse =
                                    gson.fromJson(response.body().toString(), StatusMessageResponse.class);
                            showMessage(validateResponse.getMessage());
                            saveContactsLocally();
                            Intent i = new Intent();
                            setResult(Activity.RESULT_OK, i);
                            finish();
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
    }

    /**
     * Same flow as acceptFriendRequest, but with PermissionGrantRequest. Success ends through
     * reloadDetails instead of saving a contact.
     */
    private void sendFriendRequest(TabData tabData) {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showSnackbar(R.string.default_no_internet_connection_message);
        } else {
            Gson g = new Gson();
            LoginResponse loginResponse = g.fromJson(PrefsManager.getInstance(this).getString("LoginResponse"), LoginResponse.class);

            if (loginResponse == null || loginResponse.getData() == null) {
                return;
            }
            String userGroupId = loginResponse.getData().getDefaultGroupId();

            showProgress();
            final PermissionGrantRequest request = new PermissionGrantRequest(getSignedInUserId(), null, tabData.getUserId(), userGroupId);
            ApiServices.createSendFriendRequestService().sendFriendRequest(request).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    hideProgress();
                    if (response.isSuccessful()) {
                        logResponse(activityClass, response.body().toString());
                        String status = response.body().get("status").getAsString();
                        if (status.equals("1")) {
                            Gson gson = new Gson();
                            StatusMessageResponse validateResponse =
                                    gson.fromJson(response.body().toString(), StatusMessageResponse.class);
                            showMessage(validateResponse.getMessage());
                            reloadDetails();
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
    }

    /**
     * Starts the insert-or-update service from whichever reply is present. The reply without
     * details only provides the image, names and username, so empty lists are passed for phones,
     * emails and addresses.
     */
    private void saveContactsLocally() {
        if (withDetailsResponse != null) {
            InsertUpdateContactService.startInsertUpdate(this,
                    withDetailsResponse.getData().getProfileImage(),
                    withDetailsResponse.getData().getFirstName(),
                    withDetailsResponse.getData().getLastName(),
                    withDetailsResponse.getData().getUsername(),
                    new ArrayList<LoginResponse.Phone>(withDetailsResponse.getData().getPhones()),
                    new ArrayList<LoginResponse.Email>(withDetailsResponse.getData().getEmails()),
                    new ArrayList<LoginResponse.Address>(withDetailsResponse.getData().getAddresses()));
        }
        if (withoutDetailsResponse != null) {
            InsertUpdateContactService.startInsertUpdate(this,
                    withoutDetailsResponse.getData().getProfileImage(),
                    withoutDetailsResponse.getData().getFirstName(),
                    withoutDetailsResponse.getData().getLastName(),
                    withoutDetailsResponse.getData().getUsername(),
                    new ArrayList<LoginResponse.Phone>(),
                    new ArrayList<LoginResponse.Email>(),
                    new ArrayList<LoginResponse.Address>());
        }
    }

    /**
     * Codes 116 to 118 come from the group and custom screens, and their OK result ends this
     * screen. Codes 112, 113 and 128 are the camera, gallery and crop results, which are routed
     * through a permission check. Cancelled results are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 116 && resultCode == Activity.RESULT_OK) {
            reloadDetails();
        } else if (requestCode == 117 && resultCode == Activity.RESULT_OK) {
            reloadDetails();
        } else if (requestCode == 118 && resultCode == Activity.RESULT_OK) {
            reloadDetails();
        } else if ((requestCode == 112 || requestCode == 113 || requestCode == 128) &&
                resultCode == Activity.RESULT_OK) {
            deliverResultWithPermission(requestCode, resultCode, data);
        }
    }

    /**
     * Offline calls only show the snackbar. Both the decline and unfriend confirmations reach this
     * method.
     */
    private void unfriendUser(String friendId, String status) {
        if (NetworkUtils.isNetworkAvailable(this)) {
            requestUnfriend(friendId, status);
        } else {
            showSnackbar(R.string.default_no_internet_connection_message);
        }
    }

    /**
     * The status is forwarded as given: "0" from onConfirmed, "1" from onDeleteConfirmed.
     */
    private void requestUnfriend(final String friendId, String status) {
        showProgress();
        ApiServices.createDeleteFriendRequestService().deleteFriendRequest(new DeleteFriendRequest(getSignedInUserId(),
                friendId, status)).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                hideProgress();
                if (response.isSuccessful()) {
                    logResponse(activityClass, response.body().toString());
                    String status = response.body().get("status").getAsString();
                    if (status.equals("1")) {
                        Gson g = new Gson();
                        StatusMessageResponse validateResponse =
                                g.fromJson(response.body().toString(), StatusMessageResponse.class);
                        showMessage(validateResponse.getMessage());
                        // Returns the removed friend's id under "user_id" with RESULT_OK.
                        Intent intent = new Intent();
                        intent.putExtra("user_id", friendId);
                        finishWithResultOk(intent);
                        Log.e("Data", "user_id : " + friendId);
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

    /**
     * The photo can only be changed for a device contact, because the new image is written to that
     * contact's record.
     */
    @OnClick
    public void OnClickUserImage() {
        if (person != null && !TextUtils.isEmpty(person.contactId)) {
            checkPhotoPermissions();
        }
    }

    /**
     * Request code 111. A grant lands in the final branch of onPermissionsGranted, which shows the
     * photo source dialog.
     */
    private void checkPhotoPermissions() {
        String[] perms = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
        };
        if (EasyPermissions.hasPermissions(this, perms)) {
            showPhotoSourceDialog();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.camera_or_gallery_rationale),
                    111, perms);
        }
    }

    /**
     * Request code 1254, which onPermissionsGranted maps back to shareContactVcf.
     */
    private void checkVcardPermissions() {
        String[] perms = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        if (EasyPermissions.hasPermissions(this, perms)) {
            shareContactVcf();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.storage_permission_v_card_rationale),
                    1254, perms);
        }
    }

    /**
     * Choice 0 opens the camera and any other choice opens the gallery.
     */
    private void showPhotoSourceDialog() {
        final int CAMERA_INDEX = 0;
        AlertDialog.Builder builder = new AlertDialog.Builder(SearchUserDetailsActivity.this);
        builder.setTitle(R.string.add_edit_group_take_photo_from);
        final CharSequence[] items = new CharSequence[]{
                getString(R.string.add_edit_group_camera),
                getString(R.string.add_edit_group_gallery)
        };
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == CAMERA_INDEX) {
                    openCamera();
                } else {
                    openGallery();
                }
            }
        });
        builder.create().show();
    }

    /**
     * The picked image returns under request code 113. Only locally stored images are offered.
     */
    private void openGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), 113);
        }
    }

    /**
     * The name starts with "JPEG_", a local date-time stamp and "_", and createTempFile adds a
     * unique suffix before ".jpg" in the app's own pictures directory. The field photoFile is set
     * here, which is what the later crop and save steps read.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";

        photoFile = File.createTempFile(imageFileName, ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        return photoFile;
    }

    /**
     * The local photoFile shadows the field, but createImageFile already stored the same file in
     * the field. The camera writes to it through a FileProvider URI, and the result comes back
     * under request code 112.
     */
    private void openCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (photoFile != null) {
                Uri photoUri = FileProvider.getUriForFile(this,
                        getPackageName() + ".fileprovider", photoFile);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(cameraIntent, 112);
                }
            }
        }
    }

    /**
     * EasyPermissions turns the raw result into calls to onPermissionsGranted or
     * onPermissionsDenied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    // Permissions granted
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Code 1254 resumes the vCard share and 124 replays a stored image result. Any other code,
        // such as the photo request 111, opens the photo source dialog.
        if (requestCode == 1254) {
            shareContactVcf();
        } else if (requestCode == 124) {
            if (pendingResultIntent != null) {
                handleImageResult(pendingRequestCode, pendingResultCode, pendingResultIntent);
            }
        } else {
            showPhotoSourceDialog();
        }
    }

    // Permissions denied
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Nothing happens unless some permission is permanently denied. In that case a dialog
        // offers the app settings page under request code 121.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(SearchUserDetailsActivity.this,
                            getString(R.string.permission_rationale_storage))
                    .setTitle(getString(R.string.title_settings_dialog))
                    .setPositiveButton(getString(R.string.setting))
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setRequestCode(121)
                    .build()
                    .show();
        }
    }

    /**
     * Image results need storage and camera access before the file is read. Without them, the
     * result is stored in the pending fields and permission is requested under code 124.
     */
    private void deliverResultWithPermission(int requestCode, int resultCode, Intent data) {
        String[] perms = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
        };
        if (EasyPermissions.hasPermissions(this, perms)) {
            handleImageResult(requestCode, resultCode, data);
        } else {
            pendingRequestCode = requestCode;
            pendingResultCode = resultCode;
            pendingResultIntent = data;
            EasyPermissions.requestPermissions(this, getString(R.string.camera_or_gallery_rationale),
                    124, perms);
        }
    }

    /**
     * Codes 113 (gallery) and 112 (camera) only set up the file and start the crop. Code 128
     * handles the crop result, either as a bitmap in the "data" extra or as a URI.
     */
    private void handleImageResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 113 && resultCode == Activity.RESULT_OK) {
            photoFile = FileUtils.getFileFromUri(this, data.getData());
            showCropActivity();
        } else if (requestCode == 112 && resultCode == Activity.RESULT_OK) {
            showCropActivity();
        } else if (requestCode == 128 && resultCode == Activity.RESULT_OK
                && data != null) {
            if (data.hasExtra("data")) {
                // The bitmap is shown at once, then written over photoFile as a quality-100 JPEG,
                // so the save step below uploads the cropped image.
                Bitmap thePic = data.getExtras().getParcelable("data");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                thePic.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                thePic.recycle();
                byte[] bytesArray = bytes.toByteArray();
                Glide.with(this).load(bytesArray)
                        .transform(new CircleCropTransformation(this))
                        .into(mAppCompatImageView);
                try {
                    FileOutputStream out = new FileOutputStream(photoFile);
                    out.write(bytesArray);
                    out.close();
                    bytes.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (data.getData() != null) {
                photoFile = FileUtils.getFileFromUri(this, data.getData());
                Glide.with(this).load(photoFile)
                        .transform(new CircleCropTransformation(this))
                        .into(mAppCompatImageView);
            }
        }

        // save the photo
        if (photoFile != null) {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    showProgress();
                }

                @Override
                protected Void doInBackground(Void... params) {
                    ContactUtils.setContactPhotoFromPath(SearchUserDetailsActivity.this,
                            person.contactId, photoFile.getPath());
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    hideProgress();
                }
            }.execute();
        }
        pendingResultCode = 0; // Set default value
        pendingResultCode = 0; // Reset to default value
        pendingResultIntent = null; // Set the value null
    }

    private void showCropActivity() {
        if (photoFile != null) {
            Uri photoUri = photoFile != null ? Build.VERSION.SDK_INT >= 24 ?
                    FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile) :
                    Uri.fromFile(photoFile) : null;
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            cropIntent.setDataAndType(photoUri, "image/*");
            cropIntent.putExtra("crop", "true");
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            cropIntent.putExtra("return-data", true);
            cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            if (cropIntent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(cropIntent, 128);
            }
        }
    }

    /**
     * Both the decline-request and unfriend confirmations end here, and both remove the friendship
     * with status "0".
     */
    @Override
    public void onConfirmed(String friendId) {
        unfriendUser(friendId, "0");
    }

    /**
     * The id appears in the message text, while the mobile value becomes the id passed back
     * through onConfirmed.
     */
    @Override
    public void onDeleteRequested(String id, String mobile) {
        String title = "Unfriend";
        String content = "Are you sure you want to remove " + id + " as a friend?";
        ConfirmBottomSheetDialogFragment fragment
                = ConfirmBottomSheetDialogFragment.newInstance(title, content, mobile);
        showDialogFragment(fragment);
    }

    /**
     * Asks for confirmation with both ids. Confirmation arrives in onDeleteConfirmed.
     */
    @Override
    public void onRemoveContactRequested(String friendId, String mobile) {
        String title = "Remove Contact";
        String content = "Are you sure you would like remove your contact from this user's phone?";
        DeleteContactBottomSheetDialogFragment fragment =
                DeleteContactBottomSheetDialogFragment.newInstance(title, content, friendId, mobile);
        showDialogFragment(fragment);
    }

    /**
     * Deletes the device contact by mobile, then unfriends with status "1", again using the mobile
     * value as the friend id.
     */
    @Override
    public void onDeleteConfirmed(String friendId, String mobile) {
        DeleteContactService.startDelete(this, mobile);
        unfriendUser(mobile, "1");
    }

    /**
     * Sends the currently displayed phones and emails with the signed-in user id. Nothing is sent
     * when both lists are empty. A non-"1" status or an HTTP error ends silently after the
     * progress is hidden.
     */
    private void shareMyVcf() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showSnackbar(R.string.default_no_internet_connection_message);
        } else if (phoneItems.size() == 0 && emailItems.size() == 0) {
            showMessageText("No contacts or emails to share");
        } else if (TextUtils.isEmpty(getSignedInUserId())) {
            Log.e(activityClass.getSimpleName(), "User id is null");
        } else {
            ContactsUpdateRequest request = new ContactsUpdateRequest();
            request.setUserId(getSignedInUserId());
            request.setPhones(phoneItems);
            request.setEmails(emailItems);
            showProgress();
            ApiServices.createShareVcfService().shareVcf(request).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    hideProgress();
                    if (response.isSuccessful()) {
                        logResponse(activityClass, response.body().toString());
                        String status = response.body().get("status").getAsString();
                        if (status.equals("1")) {
                            Toast.makeText(SearchUserDetailsActivity.this, "Vcf shared successfully",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    hideProgress();
                    showSnackbar(R.string.default_no_internet_connection_message);
                }
            });
        }
    }

    /**
     * Invites through the device contact's own phones and emails, read from ContactStore by
     * contactId. If the contact has neither, the progress is hidden and no request is sent.
     */
    private void inviteContacts() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showSnackbar(R.string.default_no_internet_connection_message);
        } else {
            if (TextUtils.isEmpty(getSignedInUserId())) {
                Log.e(activityClass.getSimpleName(), "User id is null");
            }
            else if (person == null || TextUtils.isEmpty(person.contactId)) {
                Log.e(activityClass.getSimpleName(), "Person is null or contact id null");
            }
            else {
                showProgress();
                ArrayList<PhoneNumberRequest> phones = ContactStore.create(this).queryPhonesById(person.contactId);
                ArrayList<String> emails = ContactStore.create(this).queryEmailsById(person.contactId);
                if (phones.size() == 0 && emails.size() == 0) {
                    hideProgress();
                }
                else {
                    ContactSyncRequest request = new ContactSyncRequest();
                    request.setUserId(getSignedInUserId());
                    request.setPhones(phones);
                    request.setEmails(emails);
                    ApiServices.createInviteUsersService().inviteUsers(request).enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            hideProgress();
                            if (response.isSuccessful()) {
                                logResponse(activityClass, response.body().toString());
                                String status = response.body().get("status").getAsString();
                                if (status.equals("1")) {
                                    Gson g = new Gson();
                                    // This fromJson overload parses the JsonElement directly,
                                    // without converting it to text first.
                                    StatusMessageResponse resp = g.fromJson(response.body(), StatusMessageResponse.class);
                                    showMessageText(resp.getMessage());
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            hideProgress();
                            showSnackbar(R.string.default_no_internet_connection_message);
                            if (t != null) {
                                t.printStackTrace();
                            }
                        }
                    });
                }

            }
        }
    }

    /**
     * Dispatches on the tapped button's id, and each handled case dismisses the options dialog.
     * Sharing this contact goes through the storage permission check before the vCard is built.
     */
    @Override
    public void onOptionSelected(DialogFragment dialogFragment,
                                 View clickedView, String status) {
        switch (clickedView.getId()) {
            case R.id.btnEdit:
                if (person != null) {
                    editContact(person);
                }
                dialogFragment.dismiss();
                break;
            case R.id.btnRemove:
                showDeclineRequestDialog();
                dialogFragment.dismiss();
                break;
            case R.id.btnDeleteRequest:
                // Uses the username and userId fields, both filled from the details reply.
                String contentRequest = "Are you sure you want to remove " + username + " as a friend?";
                ConfirmBottomSheetDialogFragment fragment
                        = ConfirmBottomSheetDialogFragment.newInstance("Unfriend", contentRequest, userId);
                showDialogFragment(fragment);
                dialogFragment.dismiss();
                break;
            case R.id.btnRemoveContact:
                if (person != null) {
                    deleteContact(person);
                }
                dialogFragment.dismiss();
                break;
            case R.id.btnShareThisContact:
                if (person != null) {
                    checkVcardPermissions();
                }
                dialogFragment.dismiss();
                break;
            case R.id.btnShareMyVCard:
                shareMyVcf();
                dialogFragment.dismiss();
                break;
        }
    }

    /**
     * Needs a numeric contactId and a lookup key to build the contact's lookup URI. The
     * "finishActivityOnSaveCompleted" extra makes the contacts editor return here after saving.
     */
    private void editContact(ContactUtils.Person person) {
        if (TextUtils.isEmpty(person.contactId) || !StringUtils.isNumeric(person.contactId)
                || TextUtils.isEmpty(person.lookupKey)) {
            Log.e(activityClass.getSimpleName(), "Contact id or lookup may be null");
        }

        else {
            Long contactId = Long.parseLong(person.contactId);
            String lookupKey = person.lookupKey;
            Uri uri = ContactsContract.Contacts.getLookupUri(contactId, lookupKey);
            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setDataAndType(uri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
            intent.putExtra("finishActivityOnSaveCompleted", true);
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
        }
    }

    /**
     * Asks for confirmation before deleting. The same id and lookup-key checks as editContact
     * apply, and failures are only logged.
     */
    private void deleteContact(final ContactUtils.Person person) {
        if (TextUtils.isEmpty(person.contactId) || !StringUtils.isNumeric(person.contactId)
                || TextUtils.isEmpty(person.lookupKey)) {
            Log.e(activityClass.getSimpleName(),"Contact id or lookup may be null");
        }

        else {
            String message = "Are you sure you would like to delete this contact from your contact book?";
            final String yes = "Yes";
            final String no = "No";
            GeneralBottomSheetDialogFragment fragment =
                    GeneralBottomSheetDialogFragment.newInstance(
                            "Delete", message, yes, no);
            fragment.setListener(new GeneralBottomSheetDialogFragment.OnActionClickListener() {
                @Override
                public void onActionClick(View view) {
                    if (view.getId() == R.id.btnYes) {
                        Log.e(activityClass + "#ISSUE",
                                "SearchUserDetailsActivity delete contact= " + person.displayName);

                        // Deletes through the lookup URI, removes the contact from ContactStore,
                        // then finishes with RESULT_OK.
                        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI,
                                person.lookupKey);
                        getContentResolver().delete(uri, null, null);
                        ContactStore.create(SearchUserDetailsActivity.this).deleteContact(person.contactId);
                        reloadDetails();
                    }
                }
            });
            showDialogFragment(fragment);
        }
    }

    /**
     * Created with the activity, registered in onCreate and unregistered in onDestroy. It forwards
     * only the contact update action.
     */
    private BroadcastReceiver contactUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("action_contact_update")) {
                ContactUtils.Person updatedPerson = intent.getParcelableExtra("contact_data");
                onPersonUpdated(updatedPerson);
            }
        }
    };

    /**
     * A matching contactId re-runs the updateViews logic with the updated record, keeping the
     * current non-empty company, title and starred flag. The person field itself is not replaced,
     * so edit, delete and share still use the earlier person.
     */
    public void onPersonUpdated(ContactUtils.Person updatedPerson) {
        if (person != null && updatedPerson != null && person.contactId.equals(updatedPerson.contactId)) {
            if (!TextUtils.isEmpty(person.company)) {
                updatedPerson.company = person.company;
            }
            if (!TextUtils.isEmpty(person.jobTitle)) {
                updatedPerson.jobTitle = person.jobTitle;
            }

            if (!TextUtils.isEmpty(updatedPerson.userId)) {
                userId = updatedPerson.userId;
            }

            if (TextUtils.isEmpty(userId)) {
                showPersonDetails(updatedPerson);
                viewShadow.setVisibility(View.VISIBLE);
                mTabLayout.setVisibility(View.VISIBLE);
                showInviteTab();
            } else {
                updatedPerson.starred = person.starred;
                loadUserDetails(updatedPerson);
                viewShadow.setVisibility(updatedPerson.starred ? View.VISIBLE : View.GONE);
                mTabLayout.setVisibility(updatedPerson.starred ? View.VISIBLE : View.GONE);
            }
        }
        else if (updatedPerson != null && updatedPerson.imHandle.equals(username)
                && updatedPerson.userId.equals(userId)) {
            loadUserDetails(updatedPerson);
            if (isGroupUser) {
                mTabLayout.setVisibility(View.GONE);
                viewShadow.setVisibility(View.GONE);
            } else {
                mTabLayout.setVisibility(View.VISIBLE);
                viewShadow.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds a vCard 3.0 from the device person. The photo is re-read from the contacts provider
     * and added as JPEG only when non-empty. Phone and email labels are lowercased into a LABEL
     * parameter. IMs get their label and a fixed TYPE value.
     */
    private void shareContactVcf() {
        if (person == null) {
            return;
        }

        VCard vcard = new VCard();
        vcard.setFormattedName(person.displayName);

        StructuredName structuredName = new StructuredName();
        structuredName.setGiven(TextUtils.isEmpty(person.givenName) ? "" : person.givenName);
        structuredName.setFamily(TextUtils.isEmpty(person.familyName) ? "" : person.familyName);
        vcard.setStructuredName(structuredName);
        byte[] photo = ContactUtils.getContactPhoto(this, person.contactId);

        if (photo.length > 0) {
            vcard.addPhoto(new Photo(photo, ImageType.JPEG));
        }

        for (ContactUtils.Person.Phone contactPhone : person.phones) {
            Telephone contactPhoneLabel = new Telephone(contactPhone.number);
            contactPhoneLabel.addParameter("LABEL",
                    contactPhone.label.toLowerCase());
            vcard.addTelephoneNumber(contactPhoneLabel);
        }

        for (ContactUtils.Person.Email contactEmail : person.emails) {
            Email contactEmailLabel = new Email(contactEmail.value);
            contactEmailLabel.addParameter("LABEL",
                    contactEmail.label.toLowerCase());
            vcard.addEmail(contactEmailLabel);
        }

        for (ContactUtils.Person.Address contactAddress : person.addresses) {
            Address contactAddressLabel = new Address();
            contactAddressLabel.setLabel(contactAddress.label);
            contactAddressLabel.setStreetAddress(contactAddress.street);
            contactAddressLabel.setLocality(contactAddress.city);
            contactAddressLabel.setCountry(contactAddress.country);
            contactAddressLabel.setRegion(contactAddress.region);
            vcard.addAddress(contactAddressLabel);
        }

        for (ContactUtils.Person.Im im : person.ims) {
            Impp contactImName = new Impp(im.value);
            contactImName.addParameter("LABEL",
                    im.label);
            contactImName.addParameter("TYPE",
                    "data6");

            vcard.addImpp(contactImName);
        }

        List<VCard> qVcards = new ArrayList<>();
        qVcards.add(vcard);

        // The file name is fixed, so each share overwrites the previous file in the external cache
        // directory.
        File vcfFile = new File(getExternalCacheDir(), "ViaContact" + ".vcf");
        FileOutputStream fileOutputStream;
        try {
            fileOutputStream = new FileOutputStream(vcfFile);
            // prodId(false) leaves out the PRODID line. An IOException is only printed and nothing
            // is shared.
            Ezvcard.write(qVcards)
                    .version(VCardVersion.V3_0).prodId(false).go(fileOutputStream);
            fileOutputStream.close();

            // The file is exposed through the same FileProvider authority as the camera file, with
            // the text/x-vcard type.
            Uri contactUri = FileProvider.getUriForFile(this,
                    getPackageName() + ".fileprovider", vcfFile);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, contactUri);
            shareIntent.setType("text/x-vcard");
            startActivity(Intent.createChooser(shareIntent, "Share"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
