/*
 * Lets the signed-in user pick one of their contact groups for another user, then send a friend
 * request, accept one, or move an existing friend to that group, depending on the request type in
 * the intent. onCreate reads the extras, builds a single-select list and loads the groups from the
 * server. showGroups sorts the groups and preselects the one whose id came in the intent. The
 * bottom button then calls the matching endpoint with the selected group's id. Long-pressing a row
 * offers edit, which opens the group editor, or delete, which asks for confirmation first; edits,
 * deletions and groups added from the menu all reload the list when they succeed.
 */
package com.pelvevan.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import butterknife.BindView;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pelvevan.android.R;
import com.pelvevan.android.api.ApiServices;
import com.pelvevan.android.api.requestmodel.Datum;
import com.pelvevan.android.api.requestmodel.GroupIdRequest;
import com.pelvevan.android.api.requestmodel.GroupPermissionRequest;
import com.pelvevan.android.api.requestmodel.PermissionGrantRequest;
import com.pelvevan.android.api.requestmodel.PermissionRevokeRequest;
import com.pelvevan.android.api.requestmodel.UserIdQuery;
import com.pelvevan.android.api.responsemodel.StatusMessageResponse;
import com.pelvevan.android.api.responsemodel.SearchUserDetailsWithDetailsResponse;
import com.pelvevan.android.api.responsemodel.SearchUserDetailsWithoutDetailsResponse;
import com.pelvevan.android.api.responsemodel.UserListResponse;
import com.pelvevan.android.base.BaseToolBarActivity;
import com.pelvevan.android.base.SingleSelectAdapter;
import com.pelvevan.android.bottomsheetdialogfragment.ChooseOptionBottomSheetDialogFragment;
import com.pelvevan.android.bottomsheetdialogfragment.ConfirmBottomSheetDialogFragment;
import com.pelvevan.android.customview.RobotoButton;
import com.pelvevan.android.service.InsertUpdateContactService;
import com.pelvevan.android.util.CircleCropTransformation;
import com.pelvevan.android.util.NetworkUtils;
import com.pelvevan.android.viewholder.ChooseGroupsViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChooseGroupActivity extends BaseToolBarActivity
        implements ChooseOptionBottomSheetDialogFragment.ChooseOptionListener,
        ConfirmBottomSheetDialogFragment.ConfirmListener {

    /**
     * Passed to logResponse with every successful response body.
     */
    private static final Class activityClass = ChooseGroupActivity.class;
    /**
     * Holds the loaded groups and the one selected group, which handleRequestType reads.
     * setupRecyclerView creates it in onCreate before the groups request is sent, because that
     * request's callback fills it.
     */
    private SingleSelectAdapter<Datum, ChooseGroupsViewHolder>
            groupAdapter;

    @BindView(R.id.rv_groups)
    RecyclerView mRecyclerView;
    @BindView(R.id.btn_groups)
    RobotoButton mRobotoButton;
    /**
     * Id of the group to preselect, taken from the intent. showGroups selects the row whose user
     * group id equals it; if no row matches, nothing is preselected.
     */
    private String groupId;
    /**
     * The other user that the request, acceptance or update is about; the signed-in user comes
     * from getSignedInUserId instead.
     */
    private String userId;
    /**
     * Chooses the action: "0" sends a friend request, "2" accepts one and "3" updates the friend's
     * group. For any other value the button does nothing. "2" also gives the button its accept
     * label.
     */
    private String requestType;

    // Default group first, the rest by name ignoring case
    Comparator<Datum> groupComparator = new Comparator<Datum>() {
        @Override
        public int compare(Datum first, Datum second) {
            return compareGroups(first, second);
        }

        // With groups "Beta", "alpha" and a default "Work", sorting gives Work, alpha, Beta. The
        // default is checked before any names, and ignoring case puts "alpha" ahead of "Beta",
        // which a plain compareTo would put last because 'B' sorts before 'a'.
        public int compareGroups(Datum first, Datum second) {
            if (first.isDefault()) return -1;
            else return second.isDefault() ? 1 : first.getGroupName().compareToIgnoreCase(second.getGroupName());
        }
    };
    /**
     * Either field may stay null, because onCreate fills them from optional JSON extras.
     * saveContactLocally checks each one before use.
     */
    private SearchUserDetailsWithDetailsResponse searchUserDetailsWithDetails = null;
    private SearchUserDetailsWithoutDetailsResponse searchUserDetailsWithoutDetails = null;


    /**
     * Packs all five values as string extras under the keys onCreate reads back. The two
     * user-detail arguments are JSON text that onCreate parses with Gson.
     */
    public static Intent
    createIntent(Context context, String groupId, String userId, String requestType,
                 String searchUserDetailsWithoutDetails,
                 String searchUserDetailsWithDetails) {

        Bundle extras = new Bundle();
        extras.putString("SearchUserDetailsWithoutDetails", searchUserDetailsWithoutDetails);
        extras.putString("SearchUserDetailsWithDetails", searchUserDetailsWithDetails);
        extras.putString("GroupId", groupId);
        extras.putString("UserId", userId);
        extras.putString("RequestType", requestType);
        Intent intent = new Intent(context, ChooseGroupActivity.class);
        intent.putExtras(extras);
        return intent;
    }

    /**
     * Bound to the bottom button through the view binding. Without a network it only shows a
     * message and sends nothing.
     */
    @OnClick
    void onButtonClick() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            handleRequestType(requestType);
        } else {
            showSnackbar(R.string.default_no_internet_connection_message);
        }
    }

    /**
     * When no group is selected, each case passes an empty group id rather than null, so the
     * request is still sent.
     */
    private void handleRequestType(String requestType) {
        switch (requestType) {
            case "0":
                sendFriendRequest(
                        this.userId, groupAdapter.selectedItem == null ?
                                "" : groupAdapter.selectedItem.getUserGroupId()
                );
                break;
            case "2":
                acceptFriendRequest(
                        userId, groupAdapter.selectedItem == null ?
                                "" : groupAdapter.selectedItem.getUserGroupId()
                );
                break;
            case "3":
                updateFriend(
                        userId, groupAdapter.selectedItem == null ?
                                "" : groupAdapter.selectedItem.getUserGroupId()
                );
                break;
            default:
                break;
        }
    }

    /**
     * The grant request carries the signed-in user first, null in the second slot, then the other
     * user and the group. On HTTP success the body's "status" must be "1" for the server message
     * to show and the screen to finish with RESULT_OK; any other status shows the body's message
     * and keeps the screen open.
     */
    private void sendFriendRequest(String userId, String groupId) {
        showProgress();
        PermissionGrantRequest permissionGrantRequest =
                new PermissionGrantRequest(getSignedInUserId(), null, userId, groupId);
        ApiServices.createSendFriendRequestService()
                .sendFriendRequest(permissionGrantRequest)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call,
                                           Response<JsonObject> response) {
                        // Progress is hidden first in every outcome, so no branch leaves it
                        // showing.
                        hideProgress();
                        if (response.isSuccessful()) {
                            logResponse(activityClass, response.body().toString());
                            if (response.body().get("status").getAsString().equals("1")) {
                                // The body, already parsed as a JsonObject, is turned back into
                                // text and mapped onto StatusMessageResponse to read its message.
                                StatusMessageResponse ackMessageResponse = new Gson().fromJson(response.body().toString(), StatusMessageResponse.class);
                                showMessage(ackMessageResponse.getMessage());
                                finishWithResultOk();
                            } else {
                                showMessageFromBody(response);
                            }
                        } else {
                            handleErrorResponse(response);
                        }
                    }

                    // A transport failure dismisses the progress indicator and shows a message.
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        hideProgress();
                        showSnackbar(R.string.default_no_internet_connection_message);
                    }
                });
    }

    /**
     * Accepting also stores the contact through saveContactLocally. It then returns RESULT_OK with
     * "RequestType", so the caller can tell which action finished.
     */
    private void acceptFriendRequest(String userId, String groupId) {
        showProgress();
        GroupPermissionRequest groupPermissionRequest =
                new GroupPermissionRequest(getSignedInUserId(), null, userId, groupId);
        ApiServices.createAcceptFriendRequestService()
                .acceptFriendRequest(groupPermissionRequest)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        hideProgress();
                        if (response.isSuccessful()) {
                            logResponse(activityClass, response.body().toString());
                            if (response.body().get("status").getAsString().equals("1")) {
                                StatusMessageResponse ackMessageResponse = new Gson().fromJson(response.body().toString(), StatusMessageResponse.class);
                                showMessage(ackMessageResponse.getMessage());
                                // The contact is stored only when the status is "1", so a refused
                                // acceptance never adds it.
                                saveContactLocally();
                                Intent intent = new Intent();
                                // The result intent carries the request type read in onCreate,
                                // which is always "2" on this path.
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
     * Starts a contact insert or update for whichever user-detail object was supplied, and starts
     * two if both were. The detailed response supplies phones, emails and addresses, copied into
     * new lists. The short one only gives image, names and username, so empty lists stand in for
     * the rest. With neither present, nothing happens.
     */
    private void saveContactLocally() {
        if (searchUserDetailsWithDetails != null) {
            InsertUpdateContactService.startInsertUpdate(
                    this, searchUserDetailsWithDetails.getData().getProfileImage(),
                    searchUserDetailsWithDetails.getData().getFirstName(),
                    searchUserDetailsWithDetails.getData().getLastName(),
                    searchUserDetailsWithDetails.getData().getUsername(),
                    new ArrayList<>(searchUserDetailsWithDetails.getData().getPhones()),
                    new ArrayList<>(searchUserDetailsWithDetails.getData().getEmails()),
                    new ArrayList<>(searchUserDetailsWithDetails.getData().getAddresses())

            );
        }

        if (searchUserDetailsWithoutDetails != null) {
            InsertUpdateContactService.startInsertUpdate(
                    this, searchUserDetailsWithoutDetails.getData().getProfileImage(),
                    searchUserDetailsWithoutDetails.getData().getFirstName(),
                    searchUserDetailsWithoutDetails.getData().getLastName(),
                    searchUserDetailsWithoutDetails.getData().getUsername(),
                    new ArrayList<>(),
                    new ArrayList<>(),
                    new ArrayList<>()
            );
        }
    }

    /**
     * Changes the group of an existing friend. The success body is read as StatusMessageResponse.
     */
    private void updateFriend(String userId, String groupId) {
        showProgress();
        // Same argument order as the grant and accept requests: signed-in user, null, the other
        // user, then the new group id.
        PermissionRevokeRequest permissionRevokeRequest =
                new PermissionRevokeRequest(getSignedInUserId(), null, userId, groupId);
        ApiServices.createUpdateFriendService()
                .updateFriend(permissionRevokeRequest)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        hideProgress();
                        if (response.isSuccessful()) {
                            logResponse(activityClass, response.body().toString());
                            // Only status "1" closes the screen. Other statuses show the server
                            // message and leave the selection in place for another try.
                            if (response.body().get("status").getAsString().equals("1")) {
                                StatusMessageResponse textMessageResponse = new Gson()
                                        .fromJson(response.body().toString(), StatusMessageResponse.class);
                                showMessage(textMessageResponse.getMessage());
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Assumes the activity was started with the bundle from createIntent. The extras and the
        // RequestType string are used without null checks.
        Bundle value = getIntent().getExtras();

        String searchUserDetailsWithoutDetailsResponseJSON =
                value.getString("SearchUserDetailsWithoutDetails");
        String searchUserDetailsWithDetailsResponseJSON = value.getString("SearchUserDetailsWithDetails");

        searchUserDetailsWithoutDetails = new Gson().fromJson(searchUserDetailsWithoutDetailsResponseJSON,
                SearchUserDetailsWithoutDetailsResponse.class);

        searchUserDetailsWithDetails =
                new Gson().fromJson(searchUserDetailsWithDetailsResponseJSON, SearchUserDetailsWithDetailsResponse.class);
        groupId = value.getString("GroupId");
        userId = value.getString("UserId");
        requestType = value.getString("RequestType");
        // Request type "2" shows the accept label; "0", "3" and any other value show the
        // change-group label.
        mRobotoButton.setText(requestType.equals("2") ?
                R.string.groups_accept : R.string.groups_change_group);
        // The adapter must exist before refreshGroups runs, because the groups callback hands its
        // data to it.
        setupRecyclerView();
        refreshGroups();
    }

    /**
     * Each row loads the group image with Glide, cropped to a circle, with a default drawable on
     * error. The row and its check box carry the Datum as their tag, so the listeners know which
     * group was touched.
     */
    private void setupRecyclerView() {
        groupAdapter = new SingleSelectAdapter<Datum, ChooseGroupsViewHolder>(
                ChooseGroupsViewHolder.class, R.layout.layout_list_item_choose_groups) {
            @Override
            protected void bindItem(ChooseGroupsViewHolder holder, Datum item, int position) {

                Glide.with(ChooseGroupActivity.this).load(item.getGroupImage())
                        .transform(new CircleCropTransformation(ChooseGroupActivity.this))
                        .error(R.drawable.ic_default_image_settings).into(holder.getmAppCompatImageView());


                holder.getmLinearLayout().setTag(item);
                holder.getmLinearLayout().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A click on the selected group clears it, otherwise selects the clicked group
                        if (selectedItem != null && selectedItem.equals(v.getTag())) {
                            setSelectedItem(null);
                        } else {
                            groupAdapter.setSelectedItem((Datum) v.getTag());
                        }

                    }
                });
                // A long press opens the edit and delete sheet for this row's group. Returning
                // true consumes the event, so no click follows.
                holder.getmLinearLayout().setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        showItemOptions(v);
                        return true;
                    }
                });
                holder.getmRobotoTextViewGroupName().setText(item.getGroupName());
                holder.getmRobotoCheckBox().setTag(item);
                // The old listener is removed before setChecked. Otherwise, restoring the check
                // state while a recycled row is bound would fire it and change the selection.
                holder.getmRobotoCheckBox().setOnCheckedChangeListener(null);
                // Only the row equal to the current selection is shown checked; with no selection,
                // every row is unchecked.
                if (groupAdapter.selectedItem != null) {
                    holder.getmRobotoCheckBox().setChecked(groupAdapter.selectedItem.equals(item));
                } else {
                    holder.getmRobotoCheckBox().setChecked(false);
                }
                // Any change, whether checking or unchecking, makes this row's group the
                // selection.
                holder.getmRobotoCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        groupAdapter.setSelectedItem((Datum) buttonView.getTag());
                    }
                });
            }
        };
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(groupAdapter);
    }

    /**
     * Used at start and after a group is added, edited or deleted. Offline, it only shows a
     * message and keeps the current list.
     */
    private void refreshGroups() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            fetchMyGroups();
        } else {
            showSnackbar(R.string.default_no_internet_connection_message);
        }
    }

    /**
     * Loads the user's groups; the request is keyed by getSignedInUserId().
     */
    private void fetchMyGroups() {
        showProgress();
        ApiServices.createMyGroupsService().myGroups(new UserIdQuery(getSignedInUserId()))
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call,
                                           Response<JsonObject> response) {
                        hideProgress();
                        if (response.isSuccessful()) {
                            logResponse(activityClass, response.body().toString());
                            // A status other than "1" shows the server message and leaves the list
                            // as it was.
                            if (response.body().get("status").getAsString().equals("1")) {
                                UserListResponse
                                        userListResponse = new Gson().fromJson(response.body().toString(),
                                        UserListResponse.class);
                                showGroups(userListResponse);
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
     * An empty list clears the adapter and shows a notice. Otherwise a sorted copy replaces the
     * items, so the response's own list is not reordered.
     */
    private void showGroups(UserListResponse userListResponse) {
        if (userListResponse.getData().size() == 0) {
            showSnackbar(R.string.no_groups_found);
            groupAdapter.clearItems();
        } else {
            List<Datum> datumList =
                    new ArrayList<>(userListResponse.getData());
            Collections.sort(datumList, groupComparator);
            groupAdapter.setItems(datumList);
        }
        // Preselects the group whose id came in the intent. If several ids matched, the last one
        // would end up selected; if none match, this loop selects nothing.
        for (Datum groups : groupAdapter.items) {
            if (groups.getUserGroupId().equals(groupId)) {
                groupAdapter.setSelectedItem(groups);
            }
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_choose_groups;
    }

    @Override
    protected int getMenuResId() {
        return R.menu.menu_groups;
    }

    /**
     * The row's tag holds its Datum. The sheet gets the two labels and the group id, which comes
     * back through onOption1Selected or onOption2Selected.
     */
    private void showItemOptions(View v) {
        Datum group = (Datum) v.getTag();

        showDialogFragment(
                ChooseOptionBottomSheetDialogFragment
                        .newInstance("Edit", "Delete",
                                group.getUserGroupId())
        );
    }

    /**
     * The group id comes back through onConfirmed, which starts the deletion.
     */
    private void showDeleteConfirm(String groupId) {
        showDialogFragment(
                ConfirmBottomSheetDialogFragment.newInstance("Group",
                        "Do you want to delete this group?", groupId)
        );
    }

    /**
     * Checks the network before sending, as refreshGroups does.
     */
    private void deleteGroup(String groupId) {
        if (NetworkUtils.isNetworkAvailable(this)) {
            requestDeleteGroup(groupId);
        } else {
            showSnackbar(R.string.default_no_internet_connection_message);
        }
    }

    private void requestDeleteGroup(String id) {
        showProgress();
        GroupIdRequest groupIdRequest = new GroupIdRequest(id);
        ApiServices.createDeleteGroupService().deleteGroup(groupIdRequest)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call,
                                           Response<JsonObject> response) {
                        hideProgress();
                        if (response.isSuccessful()) {
                            logResponse(activityClass, response.body().toString());
                            if (response.body().get("status").getAsString().equals("1")) {
                                StatusMessageResponse messageHolderResponse = new Gson()
                                        .fromJson(response.body().toString(), StatusMessageResponse.class);
                                showMessage(messageHolderResponse.getMessage());
                                // A successful deletion reloads the whole list from the server
                                // instead of removing the row locally.
                                refreshGroups();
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
        if (item.getItemId() == android.R.id.home) {
            // Up returns with a cancelled result rather than closing silently.
            finishWithResultCancel();
        } else if (item.getItemId() == R.id.menu_item_add_group) {
            // Request code 114 marks the add screen, which opens with an empty group id;
            // onActivityResult reloads the list when it succeeds.
            launchIntentForResult(
                    AddEditGroupActivity
                            .createIntent(this, ""),
                    114);
        }
        // Both handled items still fall through to the superclass, and its return value is used.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Codes 114 (add) and 115 (edit) both reload the groups, but only when the editor returned
     * RESULT_OK; a cancelled edit keeps the list as is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 114
                && resultCode == RESULT_OK) {
            refreshGroups();
        } else if (requestCode == 115
                && resultCode == RESULT_OK) {
            refreshGroups();
        }
    }

    /**
     * Receives the id from showDeleteConfirm; deleting still needs a network connection.
     */
    @Override
    public void onConfirmed(String groupId) {
        deleteGroup(groupId);
    }

    /**
     * Edit opens the editor for this group under request code 115.
     */
    @Override
    public void onOption1Selected(String groupId) {
        launchIntentForResult(
                AddEditGroupActivity.createIntent(this, groupId),
                115
        );
    }

    /**
     * Delete asks for confirmation first; the request is sent only from onConfirmed.
     */
    @Override
    public void onOption2Selected(String groupId) {
        showDeleteConfirm(groupId);
    }


}
