/*
 * Shows the signed-in user's own phones, emails and addresses, read from the stored login
 * response, as a checkable list, and sends the checked item ids to the server as the permissions
 * for another user. onCreate reads the target user, the preselected ids, the request type and two
 * optional JSON user profiles from the extras that newIntent builds, then builds the adapter and
 * marks the preselected rows. Row checkboxes, row taps and the select-all box all edit the
 * adapter's selectedItems, and updateSelectAllCheckBox keeps the select-all box in step. The
 * submit button turns selectedItems into ids, picks one of three server calls by request type, and
 * closes the screen only when the server answers with a status of "1".
 */
package com.pelvevan.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pelvevan.android.R;
import com.pelvevan.android.api.ApiServices;
import com.pelvevan.android.api.requestmodel.GroupPermissionRequest;
import com.pelvevan.android.api.requestmodel.PermissionGrantRequest;
import com.pelvevan.android.api.requestmodel.PermissionRevokeRequest;
import com.pelvevan.android.api.responsemodel.StatusMessageResponse;
import com.pelvevan.android.api.responsemodel.LoginResponse;
import com.pelvevan.android.api.responsemodel.SearchUserDetailsWithDetailsResponse;
import com.pelvevan.android.api.responsemodel.SearchUserDetailsWithoutDetailsResponse;
import com.pelvevan.android.base.BaseToolBarActivity;
import com.pelvevan.android.base.SelectableAdapter;
import com.pelvevan.android.customview.RobotoCheckBox;
import com.pelvevan.android.model.AddEditGroup;
import com.pelvevan.android.service.InsertUpdateContactService;
import com.pelvevan.android.util.NetworkUtils;
import com.pelvevan.android.util.PrefsManager;
import com.pelvevan.android.viewholder.AddEditGroupViewHolder;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CustomActivity extends BaseToolBarActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Passed to logRequest and logResponse to tag log output; it holds the class itself, not a
     * string.
     */
    private static final Class LOG_TAG = CustomActivity.class;

    @BindView(R.id.rv_custom)
    RecyclerView mRecyclerView;

    @BindView(R.id.cb_custom)
    RobotoCheckBox mRobotoCheckBox;

    @BindView(R.id.llSelectAll)
    LinearLayout llSelectAll;

    /**
     * Holds both the full row list (items) and the checked subset (selectedItems); every selection
     * path in this class reads and writes these two lists directly.
     */
    private SelectableAdapter<AddEditGroup, AddEditGroupViewHolder> adapter;
    private String userId;
    private String requestType;
    /**
     * Starts as the preselected ids from the intent, then is cleared and refilled with the checked
     * ids at submit time, so this same list object is what gets sent.
     */
    private List<String> permissions;
    /**
     * Each stays null when its extra is missing, since Gson returns null for a null string;
     * insertOrUpdateContacts checks for that before using them.
     */
    private SearchUserDetailsWithDetailsResponse userDetailsWithDetails = null;
    private SearchUserDetailsWithoutDetailsResponse userDetailsWithoutDetails = null;

    /**
     * Packs every argument into extras under the keys onCreate reads back. permissionIds must be
     * an ArrayList at runtime or the cast throws ClassCastException; the two user-detail arguments
     * are JSON strings that onCreate parses.
     */
    public static Intent newIntent(Context context, List<String> permissionIds, String userId,
                                   String requestType, String userDetailsWithoutDetails,
                                   String userDetailsWithDetails) {
        Bundle mBundle = new Bundle();
        mBundle.putString("SearchUserDetailsWithoutDetails", userDetailsWithoutDetails);
        mBundle.putString("SearchUserDetailsWithDetails", userDetailsWithDetails);
        mBundle.putStringArrayList("Permission", (ArrayList<String>) permissionIds);
        mBundle.putString("UserId", userId);
        mBundle.putString("RequestType", requestType);
        Intent mIntent = new Intent(context, CustomActivity.class);
        mIntent.putExtras(mBundle);
        return mIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The keys read here must match the ones written in newIntent.
        Bundle mBundle = getIntent().getExtras();
        userId = mBundle.getString("UserId");
        permissions = mBundle.getStringArrayList("Permission");
        requestType = mBundle.getString("RequestType");
        String body = mBundle.getString("SearchUserDetailsWithoutDetails");
        String bodyWithDetails = mBundle.getString("SearchUserDetailsWithDetails");

        userDetailsWithoutDetails = new Gson().fromJson(body,
                SearchUserDetailsWithoutDetailsResponse.class);

        userDetailsWithDetails = new Gson().fromJson(bodyWithDetails,
                SearchUserDetailsWithDetailsResponse.class);

        // Order matters: setupAdapter fills adapter.items, which filterItemsByValue scans, so the
        // preselection has to come after it.
        setupAdapter();

        mRobotoCheckBox.setOnCheckedChangeListener(this);

        // Rows whose group id is in the intent's list start checked; ids that match no row are
        // ignored.
        adapter.setSelectedItems(filterItemsByValue(permissions));

        // Syncs the header box once at start, e.g. 3 of 3 rows preselected shows it checked.
        updateSelectAllCheckBox(adapter.selectedItems, adapter.items);
    }

    /**
     * Keeps, in list order, the adapter items whose group id appears in values; each item does a
     * linear search of values, so the cost grows with items times values.
     */
    private List<AddEditGroup> filterItemsByValue(List<String> values) {
        List<AddEditGroup> filterItems = new ArrayList<>();
        for (AddEditGroup o : adapter.items) {
            if (values.contains(o.getGroupId())) {
                filterItems.add(o);
            }
        }
        return filterItems;
    }

    private void setupAdapter() {
        // Each row binds an icon, two texts, a tap handler and a checkbox; both handlers change
        // adapter.selectedItems and then refresh the header box.
        adapter = new SelectableAdapter<AddEditGroup, AddEditGroupViewHolder>(AddEditGroupViewHolder.class, R.layout.layout_list_item_add_edit_group) {
            @Override
            protected void bindItem(AddEditGroupViewHolder viewHolder, AddEditGroup item, int position) {
                // Categories 1, 2 and 3 are the values that phoneItems, emailItems and
                // addressItems assign; any other value leaves the image view as it was.
                switch (item.getCategory()) {
                    case 1:
                        viewHolder.getmAppCompatImageView().setImageResource(R.drawable.ic_phone_no);
                        break;

                    case 2:
                        viewHolder.getmAppCompatImageView().setImageResource(R.drawable.ic_username);
                        break;

                    case 3:
                        viewHolder.getmAppCompatImageView().setImageResource(R.drawable.ic_address);
                        break;
                }

                // The item is stored in the view's tag so the click handler reads the row's item
                // from the clicked view.
                viewHolder.getmLinearLayout().setTag(item);
                viewHolder.getmLinearLayout().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AddEditGroup addEditGroup = (AddEditGroup) view.getTag();
                        // A tap flips the item's membership in selectedItems; notifyDataSetChanged
                        // then rebinds the rows so each checkbox shows the new state.
                        if (adapter.selectedItems.contains(addEditGroup)) {
                            adapter.selectedItems.remove(addEditGroup);
                        } else {
                            adapter.selectedItems.add(addEditGroup);
                        }
                        adapter.notifyDataSetChanged();
                        updateSelectAllCheckBox(adapter.selectedItems, adapter.items);
                    }
                });

                viewHolder.getmRobotoTextViewContent().setText(item.getContent());
                viewHolder.getmRobotoTextViewType().setText(item.getType());

                viewHolder.getmRobotoCheckBox().setTag(item);
                // The listener is removed before setChecked so that restoring state on a reused
                // view does not fire the previous row's listener and add or remove an item.
                viewHolder.getmRobotoCheckBox().setOnCheckedChangeListener(null);
                viewHolder.getmRobotoCheckBox().setChecked(adapter.selectedItems.contains(item));

                viewHolder.getmRobotoCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        AddEditGroup addEditGroup = (AddEditGroup) compoundButton.getTag();
                        // Unlike the row tap, this path does not call notifyDataSetChanged,
                        // because the checkbox already shows the new state.
                        if (isChecked) {
                            adapter.selectedItems.add(addEditGroup);
                        } else {
                            adapter.selectedItems.remove(addEditGroup);
                        }

                        updateSelectAllCheckBox(adapter.selectedItems, adapter.items);
                    }
                });
            }
        };
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(adapter);
        // Items are set after the adapter is attached, and onCreate relies on them being present
        // when this returns.
        adapter.setItems(loadItems());
    }

    /**
     * Detaching the activity as listener while setting the state keeps this from calling
     * adapter.selectAll, which would overwrite a partial selection. The box is checked only when
     * the counts are equal: 2 of 3 selected leaves it unchecked, and with no rows 0 equals 0, so
     * it shows checked.
     */
    private void updateSelectAllCheckBox(List<AddEditGroup> selectedItems, List<AddEditGroup> items) {
        mRobotoCheckBox.setOnCheckedChangeListener(null);
        mRobotoCheckBox.setChecked(selectedItems.size() == items.size());
        mRobotoCheckBox.setOnCheckedChangeListener(this);
    }

    private List<AddEditGroup> loadItems() {
        List<AddEditGroup> items = new ArrayList<>();

        // Builds rows from the login response JSON saved in preferences under "LoginResponse", in
        // the order phones, emails, addresses.
        String loginResponse = PrefsManager.getInstance(this).getString("LoginResponse");
        LoginResponse login = new Gson().fromJson(loginResponse, LoginResponse.class);

        items.addAll(phoneItems(login.getData().getPhones()));
        items.addAll(emailItems(login.getData().getEmails()));
        items.addAll(addressItems(login.getData().getAddresses()));

        return items;
    }

    private List<AddEditGroup> phoneItems(List<LoginResponse.Phone> phones) {
        List<AddEditGroup> result = new ArrayList<>();
        for (LoginResponse.Phone phone : phones) {
            // Content joins the country code and the number with a space, e.g. code "44" and value
            // "7000" give "44 7000"; the more-id becomes the group id that is later sent as a
            // permission.
            result.add(new AddEditGroup(phone.getMoreId(), 1, phone.getLabel(), phone.getCountryCode() + " " + phone.getMoreValue()));
        }
        return result;
    }

    private List<AddEditGroup> emailItems(List<LoginResponse.Email> emails) {
        List<AddEditGroup> result = new ArrayList<>();
        for (LoginResponse.Email email : emails) {
            result.add(new AddEditGroup(email.getMoreId(), 2, email.getLabel(), email.getMoreValue()));
        }
        return result;
    }

    private List<AddEditGroup> addressItems(List<LoginResponse.Address> addresses) {
        List<AddEditGroup> result = new ArrayList<>();
        for (LoginResponse.Address address : addresses) {
            result.add(new AddEditGroup(address.getMoreId(), 3, address.getLabel(), formatAddress(address)));
        }
        return result;
    }

    /**
     * Joins the non-empty address parts, from the street lines through to the country, with ", ";
     * null or empty parts are skipped. For example, streetOne "12 Main St", city "Springfield" and
     * country "Freedonia" give "12 Main St, Springfield, Freedonia", and an address with no parts
     * gives an empty string.
     */
    private String formatAddress(LoginResponse.Address address) {
        List<String> tokens = new LinkedList<>();
        if (!TextUtils.isEmpty(address.getStreetOne())) {
            tokens.add(address.getStreetOne());
        }

        if (!TextUtils.isEmpty(address.getStreetTwo())) {
            tokens.add(address.getStreetTwo());
        }

        if (!TextUtils.isEmpty(address.getCity())) {
            tokens.add(address.getCity());
        }

        if (!TextUtils.isEmpty(address.getState())) {
            tokens.add(address.getState());
        }

        if (!TextUtils.isEmpty(address.getPincode())) {
            tokens.add(address.getPincode());
        }

        if (!TextUtils.isEmpty(address.getCountry())) {
            tokens.add(address.getCountry());
        }

        return TextUtils.join(", ", tokens);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_custom;
    }

    @Override
    protected int getMenuResId() {
        return 0;
    }

    /**
     * Runs when the header box changes; updateSelectAllCheckBox detaches this listener so that its
     * own changes do not reach here.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        adapter.selectAll(isChecked);
    }

    /**
     * Tapping the row around the header box toggles the box and applies the new state to the rows
     * through adapter.selectAll.
     */
    @OnClick(R.id.llSelectAll)
    public void onClickSelectAll() {
        mRobotoCheckBox.setChecked(!mRobotoCheckBox.isChecked());
        adapter.selectAll(mRobotoCheckBox.isChecked());
    }

    @OnClick(R.id.btn_custom)
    void onClick() {
        // The network check runs first, so while offline no progress indicator or request is
        // started.
        if (NetworkUtils.isNetworkAvailable(this)) {
            submitByRequestType(requestType);
        } else {
            showSnackbar(R.string.default_no_internet_connection_message);
        }
    }

    private void submitByRequestType(String requestType) {
        // The submitted ids come only from the current selection, in selectedItems order;
        // preselected ids that were unchecked are dropped.
        permissions.clear();
        for (AddEditGroup addEditGroup : adapter.selectedItems) {
            permissions.add(addEditGroup.getGroupId());
        }

        // "0" sends a friend request, "2" accepts one, "3" updates an existing friend
        switch (requestType) {
            case "0":
                sendFriendRequest(userId, permissions);
                break;

            case "2":
                acceptFriendRequest(userId, permissions);
                break;

            case "3":
                updateFriend(userId, permissions);
                break;
        }

        // Logs the ids for every request type, including types the switch does not handle and that
        // send nothing.
        logRequest(LOG_TAG, permissions.toString());
    }

    private void sendFriendRequest(String userId, List<String> permissions) {
        showProgress();
        PermissionGrantRequest mRequest =
                new PermissionGrantRequest(getSignedInUserId(), permissions, userId, null);
        ApiServices.createSendFriendRequestService().sendFriendRequest(mRequest).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                hideProgress();
                // Success needs both an HTTP 2xx and a body whose "status" reads "1"; a 2xx with
                // any other status goes to showMessageFromBody, and a non-2xx goes to
                // handleErrorResponse.
                if (response.isSuccessful()) {
                    logResponse(LOG_TAG, response.body().toString());

                    if (response.body().get("status").getAsString().equals("1")) {
                        StatusMessageResponse mResponse =
                                new Gson().fromJson(response.body().toString(), StatusMessageResponse.class);

                        showMessage(mResponse.getMessage());
                        // Only this branch closes the screen; every other outcome leaves it open
                        // for another try.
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
                // A transport failure hides the progress and shows a message. The screen stays
                // open.
                hideProgress();
                showSnackbar(R.string.default_no_internet_connection_message);
            }
        });
    }

    private void acceptFriendRequest(String userId, List<String> permissions) {
        showProgress();
        // Uses GroupPermissionRequest with the same argument order as sendFriendRequest.
        GroupPermissionRequest mRequest =
                new GroupPermissionRequest(getSignedInUserId(), permissions, userId, null);
        ApiServices.createAcceptFriendRequestService().acceptFriendRequest(mRequest).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                hideProgress();
                if (response.isSuccessful()) {
                    logResponse(LOG_TAG, response.body().toString());

                    if (response.body().get("status").getAsString().equals("1")) {
                        StatusMessageResponse mResponse =
                                new Gson().fromJson(response.body().toString(), StatusMessageResponse.class);
                        showMessage(mResponse.getMessage());
                        // Contacts are written before the screen closes, using the profiles parsed
                        // in onCreate.
                        insertOrUpdateContacts();

                        // The result carries the request type back to the caller, unlike the other
                        // two flows, which use finishWithResultOk.
                        Intent intent = new Intent();
                        intent.putExtra("RequestType", requestType);
                        setResult(RESULT_OK, intent);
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

    /**
     * Starts the contact service once for each parsed detail response, so if both extras were
     * given it runs twice. The variant without details sends only photo, names and username, with
     * empty lists.
     */
    private void insertOrUpdateContacts() {
        if (userDetailsWithDetails != null)
            InsertUpdateContactService.startInsertUpdate(this,
                    userDetailsWithDetails.getData().getProfileImage(),
                    userDetailsWithDetails.getData().getFirstName(),
                    userDetailsWithDetails.getData().getLastName(),
                    userDetailsWithDetails.getData().getUsername(),
                    new ArrayList<LoginResponse.Phone>(userDetailsWithDetails.getData().getPhones()),
                    new ArrayList<LoginResponse.Email>(userDetailsWithDetails.getData().getEmails()),
                    new ArrayList<LoginResponse.Address>(userDetailsWithDetails.getData().getAddresses()));

        if (userDetailsWithoutDetails != null)
            InsertUpdateContactService.startInsertUpdate(this,
                    userDetailsWithoutDetails.getData().getProfileImage(),
                    userDetailsWithoutDetails.getData().getFirstName(),
                    userDetailsWithoutDetails.getData().getLastName(),
                    userDetailsWithoutDetails.getData().getUsername(),
                    new ArrayList<LoginResponse.Phone>(),
                    new ArrayList<LoginResponse.Email>(),
                    new ArrayList<LoginResponse.Address>());
    }

    /**
     * Same flow as sendFriendRequest.
     */
    private void updateFriend(String userId, List<String> permissions) {
        showProgress();
        // The whole checked set is sent, not only the ids that were removed, wrapped in a
        // PermissionRevokeRequest.
        PermissionRevokeRequest mRequest =
                new PermissionRevokeRequest(getSignedInUserId(), permissions, userId, null);
        ApiServices.createUpdateFriendService().updateFriend(mRequest).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                hideProgress();
                if (response.isSuccessful()) {
                    logResponse(LOG_TAG, response.body().toString());

                    if (response.body().get("status").getAsString().equals("1")) {
                        StatusMessageResponse mResponse = new Gson().fromJson(response.body().toString(),
                                StatusMessageResponse.class);
                        showMessage(mResponse.getMessage());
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
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow sets a cancel result, and the event is still passed on to the superclass
        // afterward.
        if (item.getItemId() == android.R.id.home) {
            finishWithResultCancel();
        }
        return super.onOptionsItemSelected(item);
    }
}
