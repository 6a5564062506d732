/*
 * Shows the signed-in user's incoming friend requests on tab 0, and a second list of change
 * requests on tab 1, each with swipe actions, a name search and local-broadcast refreshes. Every
 * tab switch builds a new ViewTypeAdapter and starts an AsyncTask that fetches the list through
 * Retrofit and merges it into that adapter. A swipe action stores its target in the pending*
 * fields and then passes through the contact-permission check. Accept then opens a bottom sheet
 * that reloads the list when it completes. Update or Revert fetches the request details, writes
 * the device contact on a background task, posts the new status and reloads.
 */
package com.pelvevan.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import butterknife.BindView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.daimajia.swipe.SwipeLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pelvevan.android.R;
import com.pelvevan.android.activity.ChangeDetailsActivity;
import com.pelvevan.android.activity.SearchUserDetailsActivity;
import com.pelvevan.android.api.ApiServices;
import com.pelvevan.android.api.requestmodel.DeleteFriendRequest;
import com.pelvevan.android.api.requestmodel.RequestIdRequest;
import com.pelvevan.android.api.requestmodel.RequestStatusRequest;
import com.pelvevan.android.api.requestmodel.SearchUserDetailRequest;
import com.pelvevan.android.api.requestmodel.UserIdRequest;
import com.pelvevan.android.api.requestmodel.UserUpdateRequest;
import com.pelvevan.android.api.responsemodel.FriendRequestListResponse;
import com.pelvevan.android.api.responsemodel.StatusMessageResponse;
import com.pelvevan.android.api.responsemodel.LoginResponse;
import com.pelvevan.android.api.responsemodel.MyFriendRequestResponse;
import com.pelvevan.android.api.responsemodel.RequestDetailsResponse;
import com.pelvevan.android.api.responsemodel.SearchUserDetailsWithDetailsResponse;
import com.pelvevan.android.api.responsemodel.SearchUserDetailsWithoutDetailsResponse;
import com.pelvevan.android.base.BaseAppCompatActivity;
import com.pelvevan.android.base.BaseFragment;
import com.pelvevan.android.base.ViewTypeAdapter;
import com.pelvevan.android.bottomsheetdialogfragment.ConfirmBottomSheetDialogFragment;
import com.pelvevan.android.bottomsheetdialogfragment.DeleteContactBottomSheetDialogFragment;
import com.pelvevan.android.bottomsheetdialogfragment.HomeBottomSheetDialogFragment;
import com.pelvevan.android.customview.ProgressView;
import com.pelvevan.android.service.ContactSyncService;
import com.pelvevan.android.service.DeleteContactService;
import com.pelvevan.android.service.InsertUpdateContactService;
import com.pelvevan.android.service.RevertContactService;
import com.pelvevan.android.service.UpdateContactService;
import com.pelvevan.android.util.BitmapUtils;
import com.pelvevan.android.util.CircleCropTransformation;
import com.pelvevan.android.util.ContactUtils;
import com.pelvevan.android.util.DividerItemDecoration;
import com.pelvevan.android.util.NetworkUtils;
import com.pelvevan.android.util.PrefsManager;
import com.pelvevan.android.viewholder.MyChangeRequestViewHolder;
import com.pelvevan.android.viewholder.MyFriendRequestViewHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.AppSettingsDialog;

public class HomeFragment extends BaseFragment implements TabLayout.OnTabSelectedListener, SearchView.OnQueryTextListener, EasyPermissions.PermissionCallbacks {

    /**
     * Kept as a Class rather than a String: Log calls use getSimpleName(), while logRequest and
     * logResponse receive the Class itself.
     */
    private static final Class TAG = HomeFragment.class;

    @BindView(R.id.progress_view)
    ProgressView mProgressView;

    @BindView(R.id.sv_home)
    SearchView mSearchView;

    @BindView(R.id.tl_home)
    public TabLayout mTabLayout;

    @BindView(R.id.rv_home)
    RecyclerView mRecyclerView;

    /**
     * Raw type, because each tab puts a different item type in it. It is rebuilt by
     * setupFriendRequestTab or setupChangeRequestTab on every load, so code that reads its items
     * first checks which tab is selected. It stays null until the first loadTab, and onResume uses
     * that to choose between a full load and a refetch.
     */
    private ViewTypeAdapter adapter;
    /**
     * Last unfiltered list fetched for tab 0. The search filters against this copy, so clearing
     * the query brings every item back. It starts empty, so searching before the first fetch shows
     * nothing.
     */
    private List<MyFriendRequestResponse.FriendRequestDetail> friendRequests = new ArrayList<>();
    /**
     * Last unfiltered list fetched for tab 1, replaced by each successful ChangeRequestTask and
     * used as the source for search filtering.
     */
    private List<FriendRequestListResponse.FriendRequestItem> changeRequests = new ArrayList<>();
    private BaseAppCompatActivity hostActivity;
    /**
     * At most one task per list is kept. It is cancelled before a replacement starts, on a tab
     * switch and in onDestroy.
     */
    private FriendRequestTask friendRequestTask;
    private ChangeRequestTask changeRequestTask;
    /**
     * Holds the request id of the last Revert or Update swipe, not a user id. It outlives the
     * permission dialog so that the grant callback can resume the action.
     */
    private String pendingUserId;
    private MyFriendRequestResponse.FriendRequestDetail pendingFriendItem;
    /**
     * Copied from the swiped item's isUpdated value. "1" routes to RevertContactTask and makes
     * submitUpdateRequest send "0" as its second value; anything else routes to UpdateContactTask
     * and sends "1".
     */
    private String pendingRequestType;
    /**
     * Sender id of the request whose Accept side was tapped. It is read after the permission check
     * to open the accept sheet.
     */
    private String pendingFriendId;

    /**
     * The framework recreates fragments through the public no-argument constructor, so it must
     * stay.
     */
    public HomeFragment() {
    }

    public static Fragment newInstance() {
        return new HomeFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Cast once on attach so hostActivity exists before onViewCreated runs. A host that is not
        // a BaseAppCompatActivity fails here with ClassCastException.
        hostActivity = (BaseAppCompatActivity) context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        hostActivity.getSupportActionBar().setTitle(R.string.title_home_fragment);
        mSearchView.setOnQueryTextListener(this);
        // The order of addTab fixes the positions that every other method switches on: 0 is friend
        // requests and 1 is the second list.
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.home_friends_request));
        // The second tab reads change requests when getIsAutoUpdateOn() is "1", and request logs
        // otherwise.
        mTabLayout.addTab(mTabLayout.newTab().setText((getIsAutoUpdateOn().equals("1") ? getString(R.string.R_string_change_request) : getString(R.string.request_logs))));
        // Added after both tabs exist, so the automatic selection of the first tab during addTab
        // fires no callback. The first load therefore comes from onResume, not onTabSelected.
        mTabLayout.addOnTabSelectedListener(this);
        setupRecyclerView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered only while the fragment is resumed. Broadcasts that arrive
        // while it is paused are lost, and the refetch below covers them.
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_friend_request_notification");
        filter.addAction("action_request_log_notification");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, filter);
        // On the first resume no adapter exists, so loadTab builds one and fetches. Later resumes
        // keep the adapter and only refetch into it.
        if (adapter == null) {
            loadTab(mTabLayout.getSelectedTabPosition());
        } else {
            reloadData();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
    }

    private void loadTab(int position) {
        // Only positions 0 and 1 do work. Case 2 and a position of -1, which
        // getSelectedTabPosition returns when no tab is selected, fall through and load nothing.
        switch (position) {
            case 0:
                setupFriendRequestTab();
                break;

            case 1:
                setupChangeRequestTab();
                break;

            case 2:
                break;
        }
    }

    /**
     * Any position other than 0 fetches change requests. The id from getUserId() is what the
     * tasks send as their userId.
     */
    private void reloadData() {
        // The existing adapter is kept; the tasks' refresh methods merge the new data into it
        // rather than rebuilding it.
        if (!NetworkUtils.isNetworkAvailable(hostActivity)) {
            showMessage(R.string.default_no_internet_connection_message);
        } else {
            int tabPosition = mTabLayout.getSelectedTabPosition();
            if (tabPosition == 0) {
                startFriendRequestTask(getUserId());
            } else {
                startChangeRequestTask(getUserId());
            }
        }
    }

    private void setupRecyclerView() {
        // Decoration and layout manager are set once here. Only the adapter changes between tabs.
        mRecyclerView.addItemDecoration(new DividerItemDecoration(hostActivity));
        mRecyclerView.setLayoutManager(new LinearLayoutManager(hostActivity));
    }

    private void showDeclineConfirmation(String fromUserId, String fromUserName) {
        // fromUserId travels as the dialog's payload. Its result comes back under request code
        // 126, the same code that unfriend and showRemoveContactDialog use.
        ConfirmBottomSheetDialogFragment dialogFragment = ConfirmBottomSheetDialogFragment.newInstance("Friend Request", "Do you want to decline this friend request?", fromUserId);
        showDialogFragmentForResult(this, dialogFragment, 126);
    }

    public void declineFriendRequest(String fromUserId) {
        // "0" marks a decline to the delete endpoint, while deleteContact sends "1" for the same
        // call.
        deleteFriendRequestIfOnline(fromUserId, "0");
    }

    private void checkContactsPermission() {
        Log.e(TAG.getSimpleName(), "checkContactsPermission called");
        // Read and write are both requested because Update and Revert end by inserting, updating
        // or reverting device contacts through services.
        String[] permissions = {"android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS"};

        // If both contact permissions are already held, the pending action runs at once; otherwise
        // they are requested with code 120. The same tab-based dispatch is repeated in
        // onPermissionsGranted(int, List), and the two must stay in step.
        if (EasyPermissions.hasPermissions(getContext(), permissions)) {
            int position = mTabLayout.getSelectedTabPosition();
            if (position == 1) {
                requestDetailsWhenOnline(pendingUserId);
            } else {
                openHomeSheetIfOnline(pendingFriendId, pendingFriendItem);
            }
        } else {
            // Request code 120. If the user grants, onPermissionsGranted resumes the pending
            // action; if they deny, onPermissionsDenied may offer the settings screen.
            EasyPermissions.requestPermissions(this, getString(R.string.contacts_rationale), 120, permissions);
        }
    }

    private void requestDetailsWhenOnline(String requestId) {
        // Checked before the call so that no loader appears when offline.
        if (NetworkUtils.isNetworkAvailable(getContext())) {
            fetchRequestDetails(requestId);
        } else {
            showMessage(R.string.default_no_internet_connection_message);
        }
    }

    /**
     * A status of "1" parses the details and starts RevertContactTask when pendingRequestType is
     * "1", otherwise UpdateContactTask. Both tasks finish in submitUpdateRequest. A network
     * failure hides the loader and shows the no-connection message.
     */
    private void fetchRequestDetails(String requestId) {
        logRequest(TAG, requestId);
        // The loader shown here is hidden on every callback path. The contact task started on
        // success shows it again in its own onPreExecute.
        showLoading();
        ApiServices.createRequestDetailsService().requestDetails(new RequestIdRequest(requestId)).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Hidden before any branch, so every branch, handleResponse and handleError
                // included, leaves the loader off.
                hideLoading();
                if (response.isSuccessful()) {
                    logResponse(TAG, response.body().toString());
                    // Status is read from the raw JsonObject before parsing, so error payloads are
                    // never mapped onto RequestDetailsResponse.
                    if (response.body().get("status").getAsString().equals("1")) {
                        RequestDetailsResponse details = new Gson().fromJson(response.body().toString(), RequestDetailsResponse.class);
                        if (pendingRequestType.equals("1")) {
                            new RevertContactTask(details).execute();
                        } else {
                            new UpdateContactTask(details).execute();
                        }
                    } else {
                        handleResponse(response);
                    }
                } else {
                    handleError(response);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                hideLoading();
                showMessage(R.string.default_no_internet_connection_message);
            }
        });
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Log.e(TAG.getSimpleName(), "onPermissionsGranted called");
        // requestCode is not checked here. Any grant that reaches this method resumes whichever
        // pending action matches the selected tab.
        int position = mTabLayout.getSelectedTabPosition();
        if (position == 1) {
            requestDetailsWhenOnline(pendingUserId);
        } else {
            openHomeSheetIfOnline(pendingFriendId, pendingFriendItem);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only a permanent denial leads to the settings dialog, with code 121. A plain denial ends
        // here, and the pending action is not resumed.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this, getString(R.string.contacts_rationale)).setTitle(getString(R.string.title_settings_dialog)).setPositiveButton(getString(R.string.setting)).setNegativeButton(getString(R.string.cancel), null).setRequestCode(121).build().show();
        }
    }

    private void deleteFriendRequestIfOnline(String fromUserId, String requestType) {
        if (NetworkUtils.isNetworkAvailable(hostActivity)) {
            deleteFriendRequestFromServer(fromUserId, requestType);
        } else {
            showMessage(R.string.default_no_internet_connection_message);
        }
    }

    private void deleteFriendRequestFromServer(String fromUserId, String requestType) {
        showLoading();
        // Sends the signed-in user's id, the other user's id and the type ("0" decline, "1"
        // contact removal) in one request.
        ApiServices.createDeleteFriendRequestService().deleteFriendRequest(new DeleteFriendRequest(getUserId(), fromUserId, requestType)).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                hideLoading();
                if (response.isSuccessful()) {
                    logResponse(TAG, response.body().toString());
                    if (response.body().get("status").getAsString().equals("1")) {
                        StatusMessageResponse messageOnlyResponse = new Gson().fromJson(response.body().toString(), StatusMessageResponse.class);
                        showMessage(messageOnlyResponse.getMessage());
                        // The item is dropped locally instead of refetching, so the list updates
                        // without another round trip.
                        removeFromFriendList(fromUserId);
                    } else {
                        handleResponse(response);
                    }
                } else {
                    handleError(response);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                hideLoading();
                showMessage(R.string.default_no_internet_connection_message);
            }
        });
    }

    private void removeFromFriendList(String fromUserId) {
        int position = -1;
        // Without the tab check, the cast of tab 1's items to FriendRequestDetail below would
        // throw. With no adapter there is nothing to remove.
        if (mTabLayout.getSelectedTabPosition() != 0 || adapter == null) {
            return;
        }
        List<MyFriendRequestResponse.FriendRequestDetail> list = adapter.getItems();
        // Linear scan that stops at the first sender-id match. For example, with items whose
        // sender ids are [7, 9, 12] and fromUserId "9", position becomes 1 and only that row is
        // removed. With no match, position stays -1 and nothing happens.
        for (int i = 0; i < list.size(); i++) {
            MyFriendRequestResponse.FriendRequestDetail item = list.get(i);
            if (item.getFromUserId().equals(fromUserId)) {
                position = i;
                break;
            }
        }
        if (position != -1) {
            adapter.removeItem(position);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false lets the SearchView run its default submit handling. Filtering happens
        // on every keystroke in onQueryTextChange instead.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Filters the cached full list of the selected tab, not the adapter's current items, so
        // narrowing and widening a query both work. Any other tab position leaves the list
        // untouched.
        List<MyFriendRequestResponse.FriendRequestDetail> filteredModelList1;
        List<FriendRequestListResponse.FriendRequestItem> filteredModelList2;
        switch (mTabLayout.getSelectedTabPosition()) {
            case 0:
                filteredModelList1 = filterFriendRequests(friendRequests, newText);
                setFriendRequestList(filteredModelList1);
                break;
            case 1:
                filteredModelList2 = filterChangeRequests(changeRequests, newText);
                setChangeRequestList(filteredModelList2);
                break;
        }
        return false;
    }

    private List<MyFriendRequestResponse.FriendRequestDetail> filterFriendRequests(List<MyFriendRequestResponse.FriendRequestDetail> models, String query) {
        // Lowercasing both sides makes the match case-insensitive. For example, "AN" matches first
        // names "Dana" and "Anton".
        String lowerCaseQuery = query.toLowerCase();
        final List<MyFriendRequestResponse.FriendRequestDetail> filteredModelList = new ArrayList<>();
        // An empty query still yields a new list holding every cached item, so the cache and the
        // list handed to the adapter are separate objects.
        if (query.isEmpty()) {
            filteredModelList.addAll(models);
        } else {
            for (MyFriendRequestResponse.FriendRequestDetail model : models) {
                final String firstName = model.getFirstName().toLowerCase();
                final String lastName = model.getLastName().toLowerCase();
                // First and last names are tested separately. A query that spans both, such as "na
                // sm" for "Dana Smith", matches nothing.
                if (firstName.contains(lowerCaseQuery) || lastName.contains(lowerCaseQuery)) {
                    filteredModelList.add(model);
                }
            }
        }
        return filteredModelList;
    }

    private void setFriendRequestList(List<MyFriendRequestResponse.FriendRequestDetail> filteredModelList) {
        // Skipped when no adapter exists yet, for example when typing before the first load.
        if (adapter != null) {
            adapter.replaceItems(filteredModelList);
            adapter.notifyDataSetChanged();
            // Positions shift after filtering, so the view jumps back to the top.
            mRecyclerView.scrollToPosition(0);
        }
    }

    private List<FriendRequestListResponse.FriendRequestItem> filterChangeRequests(List<FriendRequestListResponse.FriendRequestItem> models, String query) {
        String lowerCaseQuery = query.toLowerCase();
        final List<FriendRequestListResponse.FriendRequestItem> filteredModelList = new ArrayList<>();
        if (query.isEmpty()) {
            filteredModelList.addAll(models);
        } else {
            for (FriendRequestListResponse.FriendRequestItem model : models) {
                // Names come from the nested from-user object; otherwise this is the same
                // substring rule as filterFriendRequests.
                final String firstName = model.getFromUser().getFirstName().toLowerCase();
                final String lastName = model.getFromUser().getLastName().toLowerCase();
                if (firstName.contains(lowerCaseQuery) || lastName.contains(lowerCaseQuery)) {
                    filteredModelList.add(model);
                }
            }
        }
        return filteredModelList;
    }

    private void setChangeRequestList(List<FriendRequestListResponse.FriendRequestItem> filteredModelList) {
        adapter.replaceItems(filteredModelList);
        adapter.notifyDataSetChanged();
        mRecyclerView.scrollToPosition(0);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Both tasks are cancelled so that a response for the old tab cannot reach the new tab's
        // adapter. After cancel, AsyncTask calls onCancelled instead of onPostExecute.
        if (friendRequestTask != null) {
            friendRequestTask.cancel(true);
        }
        if (changeRequestTask != null) {
            changeRequestTask.cancel(true);
        }
        // Each selection builds a new adapter and starts a fresh fetch rather than reusing old
        // rows.
        switch (tab.getPosition()) {
            case 0:
                setupFriendRequestTab();
                break;

            case 1:
                setupChangeRequestTab();
                break;
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    private void setupChangeRequestTab() {
        // The adapter is given the holder class, the row layout and the id of the row's
        // SwipeLayout.
        adapter = new ViewTypeAdapter<FriendRequestListResponse.FriendRequestItem, MyChangeRequestViewHolder>(MyChangeRequestViewHolder.class, R.layout.layout_list_item_change_request, R.id.swipeLayout) {
            @Override
            protected void bindItem(final MyChangeRequestViewHolder holder, final FriendRequestListResponse.FriendRequestItem item, final int position) {

                // The full name is passed so that a letter avatar can be drawn when there is no
                // profile image.
                loadAvatar(item.getFromUser().getFirstName() + " " + item.getFromUser().getLastName(), item.getFromUser().getProfileImage(), holder.getmAppCompatImageView());

                holder.getmRobotoTextViewName().setText(item.getFromUser().getFirstName() + " " + item.getFromUser().getLastName());

                holder.getmRobotoTextViewLabel().setText(item.getRequestMsg());

                holder.getmLinearLayout().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // While any row is swiped open, a tap only closes the open rows. A second
                        // tap opens details.
                        if (hasOpenSwipe()) {
                            adapter.closeAllItems();
                        } else {
                            // Opens change details with the request id and its isUpdated flag.
                            Intent intent = ChangeDetailsActivity.createIntent(hostActivity, item.getRequestId(), item.getIsUpdated());
                            startActivityWith(intent);
                        }
                    }
                });

                holder.getViewRight().setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                // The label matches the path taken later: isUpdated "1" shows Revert and leads to
                // RevertContactTask through pendingRequestType; any other value shows Update.
                holder.getActionRight().setText(item.getIsUpdated().equals("1") ? "Revert" : "Update");
                holder.getRightSide().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Pending fields are written before the permission check, because the
                        // grant callback may run later and reads them, not the item.
                        pendingUserId = item.getRequestId();
                        pendingRequestType = item.getIsUpdated();
                        Log.e(TAG.getSimpleName(), "Revert/Update called");
                        checkContactsPermission();
                        // Closes the row so that the list is not left with an open action after
                        // the tap.
                        holder.getSwipeLayout().close(true, true);
                    }
                });

                // Shows the swipe action once on the first item
                if (!isChangeItemAnimated() && position == 0) {
                    if (holder.getSwipeLayout().isRightSwipeEnabled()) {
                        holder.getSwipeLayout().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                holder.getSwipeLayout().open(true, true, SwipeLayout.DragEdge.Right);
                            }
                        }, 50);
                    }
                    holder.getSwipeLayout().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            holder.getSwipeLayout().close(true, true);
                            markChangeItemAnimated();
                        }
                    }, 600);
                }
            }
        };
        adapter.clearItems();
        mRecyclerView.setAdapter(adapter);
        if (NetworkUtils.isNetworkAvailable(hostActivity)) {
            startChangeRequestTask(getUserId());
        } else {
            showMessage(R.string.default_no_internet_connection_message);
        }
    }

    private void startChangeRequestTask(String userId) {
        if (changeRequestTask != null) {
            changeRequestTask.cancel(true);
        }
        changeRequestTask = new ChangeRequestTask(userId);
        if (changeRequestTask.getStatus() != AsyncTask.Status.RUNNING) {
            changeRequestTask.execute();
        }
    }

    private void setupFriendRequestTab() {
        adapter = new ViewTypeAdapter<MyFriendRequestResponse.FriendRequestDetail, MyFriendRequestViewHolder>(MyFriendRequestViewHolder.class, R.layout.layout_list_item_friend_request, R.id.swipeLayout) {
            @Override
            protected void bindItem(final MyFriendRequestViewHolder holder, final MyFriendRequestResponse.FriendRequestDetail item, final int position) {

                loadAvatar(item.getFirstName() + " " + item.getLastName(), item.getProfileImage(), holder.getmAppCompatImageView());

                holder.getmRobotoTextViewName().setText(item.getFirstName() + " " + item.getLastName());

                // The label shows only when isSender is "1".
                holder.getmRobotoTextViewLabel().setVisibility(item.getIsSender().equals("1") ? View.VISIBLE : View.GONE);
                holder.getmLinearLayout().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        if (hasOpenSwipe()) {
                            adapter.closeAllItems();
                        } else {
                            Intent intent = SearchUserDetailsActivity.createIntent(hostActivity, item.getFromUserId(), false);
                            startActivityWith(intent);
                        }
                    }
                });

                holder.getViewRight().setBackgroundColor(ContextCompat.getColor(getContext(), R.color.color_red));
                // Only isSender "2" gets the green Accept side and left swipe. For any other
                // value, color 0 makes the left side transparent and left swipe is disabled.
                if(item.getIsSender().equals("2")){
                    holder.getViewLeft().setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorGreen));
                } else {
                    holder.getViewLeft().setBackgroundColor(0);
                }

                holder.getSwipeLayout().setLeftSwipeEnabled(item.getIsSender().equals("2"));

                holder.getActionLeft().setText(getString(R.string.accept));
                holder.getLeftSide().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Both the sender id and the item are stored for the permission callback,
                        // which opens the accept sheet after a grant.
                        pendingFriendId = item.getFromUserId();
                        pendingFriendItem = item;
                        Log.e(TAG.getSimpleName(), "Accept called");
                        checkContactsPermission();
                        holder.getSwipeLayout().close(true, true);
                    }
                });

                holder.getActionRight().setText(getString(R.string.delete));
                holder.getRightSide().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        // Delete only asks for confirmation here; the decline runs later through
                        // declineFriendRequest.
                        showDeclineConfirmation(item.getFromUserId(), item.getUsername());
                        holder.getSwipeLayout().close(true, true);
                    }
                });

                // Shows the swipe actions once on the first item
                if (!isFriendItemAnimated() && position == 0) {
                    // When both left and right swipe are enabled, the left side opens at 50 ms and the right at
                    // 450 ms, and everything closes at 1000 ms. Otherwise a single side opens at
                    // 50 ms and closes at 600 ms.
                    int delay = 1000;
                    if (holder.getSwipeLayout().isLeftSwipeEnabled() && holder.getSwipeLayout().isRightSwipeEnabled()) {
                        holder.getSwipeLayout().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                holder.getSwipeLayout().open(true, true, SwipeLayout.DragEdge.Left);
                            }
                        }, 50);
                        holder.getSwipeLayout().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                holder.getSwipeLayout().open(true, true, SwipeLayout.DragEdge.Right);
                            }
                        }, 450);
                    } else {
                        delay = 600;
                        if (holder.getSwipeLayout().isLeftSwipeEnabled()) {
                            holder.getSwipeLayout().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    holder.getSwipeLayout().open(true, true, SwipeLayout.DragEdge.Left);
                                }
                            }, 50);
                        } else if (holder.getSwipeLayout().isRightSwipeEnabled()) {
                            holder.getSwipeLayout().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    holder.getSwipeLayout().open(true, true, SwipeLayout.DragEdge.Right);
                                }
                            }, 50);
                        }
                    }
                    // The final close also writes the flag, so the hint plays once per install
                    // state rather than per bind.
                    holder.getSwipeLayout().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            holder.getSwipeLayout().close(true, true);
                            markFriendItemAnimated();
                        }
                    }, delay);
                }
            }
        };
        // The new adapter starts empty, so the first refreshFriendList takes its setItems path
        // instead of merging.
        adapter.clearItems();
        mRecyclerView.setAdapter(adapter);
        if (NetworkUtils.isNetworkAvailable(hostActivity)) {
            // If the network is down, the empty adapter stays in place until a later resume,
            // broadcast or completion reloads it.
            startFriendRequestTask(getUserId());
        } else {
            showMessage(R.string.default_no_internet_connection_message);
        }
    }

    private boolean isFriendItemAnimated() {
        // The two hints use separate preference keys, so each tab shows its hint once,
        // independently of the other.
        return PrefsManager.getInstance(getContext()).getBoolean("is_home_item_animate");
    }

    private void markFriendItemAnimated() {
        PrefsManager.getInstance(getContext()).putBoolean("is_home_item_animate", true);
    }

    private boolean isChangeItemAnimated() {
        return PrefsManager.getInstance(getContext()).getBoolean("is_home_info_update_item_animate");
    }

    private void markChangeItemAnimated() {
        PrefsManager.getInstance(getContext()).putBoolean("is_home_info_update_item_animate", true);
    }

    /**
     * Walks the adapter's open items, treating each as a SwipeLayout. Only a layout whose status
     * is Open counts, so one that is partly dragged does not. With no adapter, nothing is open.
     */
    private boolean hasOpenSwipe() {
        if (adapter != null) {
            for (int i = 0; i < adapter.getOpenItems().size(); i++) {
                SwipeLayout layout = (SwipeLayout) adapter.getOpenItems().get(i);
                if (layout.getOpenStatus() == SwipeLayout.Status.Open) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }

    }

    private void loadAvatar(String firstName, String profileImage, AppCompatImageView imageView) {
        // TextUtils.isEmpty covers both null and "". Either way a generated letter avatar is
        // loaded from bytes in place of a URL, with the same circle crop, placeholder and error
        // image.
        if (TextUtils.isEmpty(profileImage)) {
            byte[] loadImage = BitmapUtils.createLetterAvatar(firstName, ContextCompat.getColor(getContext(), R.color.color_gray), Color.WHITE, BitmapUtils.AvatarSize.LARGE);
            Glide.with(this).load(loadImage).transform(new BitmapTransformation[]{new CircleCropTransformation(getContext())}).placeholder(R.drawable.ic_default_image_settings_new).error(R.drawable.ic_default_image_settings).into(imageView);
        } else {
            Glide.with(this).load(profileImage).transform(new BitmapTransformation[]{new CircleCropTransformation(getContext())}).placeholder(R.drawable.ic_default_image_settings_new).error(R.drawable.ic_default_image_settings).into(imageView);
        }
    }

    private void startFriendRequestTask(String userId) {
        // An AsyncTask instance runs only once, so each load builds a new task. A freshly built
        // task is PENDING, so execute() runs.
        if (friendRequestTask != null) {
            friendRequestTask.cancel(true);
        }
        friendRequestTask = new FriendRequestTask(userId);
        if (friendRequestTask.getStatus() != AsyncTask.Status.RUNNING) {
            friendRequestTask.execute();
        }
    }

    private void openHomeSheetIfOnline(String userId, MyFriendRequestResponse.FriendRequestDetail item) {
        if (NetworkUtils.isNetworkAvailable(hostActivity)) {
            // The item argument is not passed on; the sheet receives only the sender id.
            showHomeBottomSheet(userId);
        } else {
            showMessage(R.string.default_no_internet_connection_message);
        }
    }

    private void showHomeBottomSheet(String fromUserId) {
        HomeBottomSheetDialogFragment fragment = HomeBottomSheetDialogFragment.newInstance(fromUserId);
        fragment.show(getChildFragmentManager(), HomeBottomSheetDialogFragment.class.getSimpleName());
        // show() commits its transaction asynchronously, so the listener is in place before the
        // sheet can complete. On completion the list is loaded or refetched, just as on resume.
        fragment.setListener(new HomeBottomSheetDialogFragment.OnCompleteListener() {
            @Override
            public void onComplete() {
                if (adapter == null) {
                    loadTab(mTabLayout.getSelectedTabPosition());
                } else {
                    reloadData();
                }
            }
        });
    }

    private void handleRequestDetails(RequestDetailsResponse response) {
        // Called right after a contact task finishes. If the network is down by then, the loader
        // from the task's onPreExecute is hidden here, because submitUpdateRequest will not run.
        if (NetworkUtils.isNetworkAvailable(getContext())) {
            submitUpdateRequest(response);
        } else {
            hideLoading();
            showMessage(R.string.default_no_internet_connection_message);
        }
    }

    private void submitUpdateRequest(final RequestDetailsResponse response) {
        showLoading();
        // The second value depends on the path: revert sends "0", update sends "1", and the third
        // value is "0" in both. pendingRequestType is read when this call is built.
        ApiServices.createUpdateService().update(pendingRequestType.equals("1") ? new RequestStatusRequest(response.getData().getRequestId(), "0", "0") :
                new RequestStatusRequest(response.getData().getRequestId(), "1", "0")).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                hideLoading();
                if (response.isSuccessful()) {
                    logResponse(TAG, response.body().toString());
                    if (response.body().get("status").getAsString().equals("1")) {
                        StatusMessageResponse infoMessageResponse = new Gson().fromJson(response.body().toString(), StatusMessageResponse.class);
                        showMessage(infoMessageResponse.getMessage());
                        // A refetch follows success so that the row shows its new state and its
                        // Update or Revert label.
                        reloadData();
                    } else {
                        handleResponse(response);
                    }
                } else {
                    // Non-2xx responses go to the host activity's error handler here, not to the
                    // fragment's handleError.
                    hostActivity.handleErrorResponse(response);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                hideLoading();
                showMessage(R.string.default_no_internet_connection_message);
            }
        });
    }

    /**
     * Created with the fragment and registered only between onResume and onPause, for either
     * notification action.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // An empty or missing data extra is ignored. The null check on mTabLayout skips
                // broadcasts that arrive before the views are bound.
                if (!TextUtils.isEmpty(intent.getStringExtra("extra_notification_broadcast_data")) && mTabLayout != null) {
                    if (adapter == null) {
                        loadTab(mTabLayout.getSelectedTabPosition());
                    } else {
                        reloadData();
                    }
                }
            }
        }
    };

    @Override
    public void showLoading() {
        // Both overrides drive the bound ProgressView, so they must not run before binding.
        mProgressView.show();
    }

    @Override
    public void hideLoading() {
        mProgressView.hide();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) interrupts the background thread, and onCancelled then cancels the Retrofit
        // call.
        if (friendRequestTask != null) {
            friendRequestTask.cancel(true);
        }
        if (changeRequestTask != null) {
            changeRequestTask.cancel(true);
        }
    }

    public void showRemoveContactDialog(String userId, String fromUserId) {
        // Carries both ids to the dialog, which reports back under request code 126.
        DeleteContactBottomSheetDialogFragment dialogFragment = DeleteContactBottomSheetDialogFragment.newInstance("Remove Contact", "Are you sure you would like remove your contact from this user's phone?", userId, fromUserId);
        showDialogFragmentForResult(this, dialogFragment, 126);
    }

    public void unfriend(String fromUserId, String userId) {
        // The first argument is placed in the message text, and the second travels as the dialog's
        // payload.
        String message = "Are you sure you want to remove " + fromUserId + " as a friend?";
        ConfirmBottomSheetDialogFragment dialogFragment = ConfirmBottomSheetDialogFragment.newInstance("Unfriend", message, userId);
        showDialogFragmentForResult(this, dialogFragment, 126);
    }

    public void deleteContact(String fromUserId, String userId) {
        // The device contact removal service starts at once, even offline. The server removal
        // below runs only with a network.
        DeleteContactService.startDelete(getContext(), userId);
        // The same delete endpoint as a decline, with type "1".
        deleteFriendRequestIfOnline(userId, "1");
    }

    /**
     * Runs on a contact task's background thread. A contact is looked up on the device by
     * username. If none matches, a new contact is inserted from the fetched details; otherwise the
     * request's FromUser is sent as JSON to UpdateContactService. An argument of neither model
     * type changes nothing.
     */
    private void updateContacts(Object details, RequestDetailsResponse response) {
        RequestDetailsResponse.FromUser fromUser = response.getData().getFromUser();
        if (details instanceof SearchUserDetailsWithoutDetailsResponse) {
            SearchUserDetailsWithoutDetailsResponse response1 = (SearchUserDetailsWithoutDetailsResponse) details;
            // The lookup gets two empty lists. An empty or null contactId means no device contact
            // matched the username.
            if (TextUtils.isEmpty(ContactUtils.findExistingContact(getContext(), response1.getData().getUsername(), new ArrayList<>(), new ArrayList<>()).contactId)) {
                // The without-details model carries no phones, emails or addresses, so empty lists
                // are passed.
                InsertUpdateContactService.startInsertUpdate(getContext(), response1.getData().getProfileImage(), response1.getData().getFirstName(), response1.getData().getLastName(), response1.getData().getUsername(), new ArrayList<LoginResponse.Phone>(),
                        new ArrayList<LoginResponse.Email>(), new ArrayList<LoginResponse.Address>());
            } else {
                UpdateContactService.startUpdate(getContext(), new Gson().toJson(fromUser));
            }
        }
        if (details instanceof SearchUserDetailsWithDetailsResponse) {
            SearchUserDetailsWithDetailsResponse response2 = (SearchUserDetailsWithDetailsResponse) details;
            if (TextUtils.isEmpty(ContactUtils.findExistingContact(getContext(), response2.getData().getUsername(), new ArrayList<>(), new ArrayList<>()).contactId)) {
                // The with-details model supplies phones, emails and addresses, each copied into a
                // new ArrayList for the service call.
                InsertUpdateContactService.startInsertUpdate(getContext(), response2.getData().getProfileImage(), response2.getData().getFirstName(), response2.getData().getLastName(), response2.getData().getUsername(), new ArrayList<LoginResponse.Phone>(response2.getData().getPhones()),
                        new ArrayList<LoginResponse.Email>(response2.getData().getEmails()), new ArrayList<LoginResponse.Address>(response2.getData().getAddresses()));
            } else {
                UpdateContactService.startUpdate(getContext(), new Gson().toJson(fromUser));
            }
        }
    }

    private void syncContacts() {
        // Starts a full contact sync after an update or revert, without waiting for the individual
        // contact services.
        ContactSyncService.startAction(getContext(), "action_sync_contact");
    }

    /**
     * Same lookup and insert path as updateContacts. Only an existing contact is handled
     * differently: it goes to RevertContactService, so a missing contact is still inserted from
     * the fetched details.
     */
    private void revertContacts(Object details, RequestDetailsResponse response) {
        RequestDetailsResponse.FromUser fromUser = response.getData().getFromUser();
        if (details instanceof SearchUserDetailsWithoutDetailsResponse) {
            SearchUserDetailsWithoutDetailsResponse response1 = (SearchUserDetailsWithoutDetailsResponse) details;
            if (TextUtils.isEmpty(ContactUtils.findExistingContact(getContext(), response1.getData().getUsername(), new ArrayList<>(), new ArrayList<>()).contactId)) {
                InsertUpdateContactService.startInsertUpdate(getContext(), response1.getData().getProfileImage(), response1.getData().getFirstName(), response1.getData().getLastName(), response1.getData().getUsername(), new ArrayList<LoginResponse.Phone>(),
                        new ArrayList<LoginResponse.Email>(), new ArrayList<LoginResponse.Address>());
            } else {
                RevertContactService.startRevert(getContext(), new Gson().toJson(fromUser));
            }
        }
        if (details instanceof SearchUserDetailsWithDetailsResponse) {
            SearchUserDetailsWithDetailsResponse response2 = (SearchUserDetailsWithDetailsResponse) details;
            if (TextUtils.isEmpty(ContactUtils.findExistingContact(getContext(), response2.getData().getUsername(), new ArrayList<>(), new ArrayList<>()).contactId)) {
                InsertUpdateContactService.startInsertUpdate(getContext(), response2.getData().getProfileImage(), response2.getData().getFirstName(), response2.getData().getLastName(), response2.getData().getUsername(), new ArrayList<LoginResponse.Phone>(response2.getData().getPhones()),
                        new ArrayList<LoginResponse.Email>(response2.getData().getEmails()), new ArrayList<LoginResponse.Address>(response2.getData().getAddresses()));
            } else {
                RevertContactService.startRevert(getContext(), new Gson().toJson(fromUser));
            }
        }
    }

    // Merges the fetched list into the adapter's current items
    private synchronized void refreshFriendList(List<MyFriendRequestResponse.FriendRequestDetail> requests) {
        // Also guards against stale results. A task finishing after a switch to tab 1 would
        // otherwise mix item types in that adapter.
        if (mTabLayout.getSelectedTabPosition() != 0 || adapter == null) {
            return;
        }

        // The first fill after a new adapter takes the whole list in one step, an empty one
        // included.
        if (adapter.getItems().size() == 0) {
            adapter.setItems(requests);
            return;
        }

        List<MyFriendRequestResponse.FriendRequestDetail> currentRequests = adapter.getItems();
        boolean itemChanged = false;

        // The merge keeps the order of surviving rows. For example, current [A, B, C] fetched as
        // [B, C, D] drops A and appends D, giving [B, C, D]. Matching uses the item class's
        // equals.
        Iterator iterator = adapter.getItems().iterator();
        while (iterator.hasNext()) {
            if (!requests.contains(iterator.next())) {
                iterator.remove();
                itemChanged = true;
            }
        }

        // Fetched items not already present are appended in fetched order, after the survivors.
        for (MyFriendRequestResponse.FriendRequestDetail request : requests) {
            if (!currentRequests.contains(request)) {
                adapter.addItem(request);
                itemChanged = true;
            }
        }

        // One full refresh only when a row was removed or added, so an unchanged fetch does not
        // redraw the list.
        if (itemChanged) {
            adapter.notifyDataSetChanged();
        }
    }

    // Merges the fetched list into the adapter's current items
    private synchronized void refreshChangeList(List<FriendRequestListResponse.FriendRequestItem> requests) {
        // Tab 1 counterpart of refreshFriendList, with the same guard, first-fill and merge rules
        // for change request items.
        if (mTabLayout.getSelectedTabPosition() != 1 || adapter == null) {
            return;
        }

        if (adapter.getItems().size() == 0) {
            adapter.setItems(requests);
            return;
        }

        List<FriendRequestListResponse.FriendRequestItem> currentRequests = adapter.getItems();
        boolean itemChanged = false;

        Iterator iterator = adapter.getItems().iterator();
        while (iterator.hasNext()) {
            if (!requests.contains(iterator.next())) {
                iterator.remove();
                itemChanged = true;
            }
        }

        // New change requests are appended at the end, after the rows that remain.
        for (FriendRequestListResponse.FriendRequestItem request : requests) {
            if (!currentRequests.contains(request)) {
                adapter.addItem(request);
                itemChanged = true;
            }
        }

        if (itemChanged) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs the friend request call synchronously on the background thread and delivers the result
     * on the main thread. The call is kept so that cancelling the task also cancels the HTTP
     * request.
     */
    public class FriendRequestTask extends AsyncTask<Void, Void, Void> {

        /**
         * Written on the background thread and read by onCancelled on the main thread.
         */
        private Call<JsonObject> call;
        private Response<JsonObject> response;
        private String userId;
        private boolean failed = false;

        public FriendRequestTask(String userId) {
            this.userId = userId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            call = ApiServices.createMyFriendRequestService().myFriendRequest(new UserIdRequest(userId));
            try {
                // Network failures, and a call cancelled mid-flight, surface as IOException and
                // set failed.
                response = call.execute();
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A failed call leaves the list as it was and shows no message.
            if (!failed) {
                if (response.isSuccessful()) {
                    logResponse(TAG, response.body().toString());
                    if (response.body().get("status").getAsString().equals("1")) {
                        MyFriendRequestResponse friendRequestResponse = new Gson().fromJson(response.body().toString(), MyFriendRequestResponse.class);
                        // The cache is updated before the tab check, so the search always filters
                        // the newest data.
                        friendRequests = friendRequestResponse.getData();
                        if (mTabLayout.getSelectedTabPosition() == 0) {
                            refreshFriendList(friendRequests);
                        }
                    } else {
                        handleResponse(response);
                        // A status other than "1" empties the current adapter after handleResponse
                        // has reported it.
                        adapter.clearItems();
                    }
                } else {
                    handleError(response);
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (call != null) {
                call.cancel();
            }
        }
    }

    /**
     * Same flow as FriendRequestTask, but the request also carries getIsAutoUpdateOn(), the value
     * that decides tab 1's label.
     */
    public class ChangeRequestTask extends AsyncTask<Void, Void, Void> {

        private Call<JsonObject> call;
        private Response<JsonObject> response;
        private String userId;
        private boolean failed = false;

        public ChangeRequestTask(String userId) {
            this.userId = userId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Sent with the same auto-update value that chose tab 1's label when the view was
            // created.
            call = ApiServices.createMyChangeRequestService().myChangeRequest(new UserUpdateRequest(userId, getIsAutoUpdateOn()));
            try {
                response = call.execute();
                failed = false;
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (!failed) {
                if (response.isSuccessful()) {
                    logResponse(TAG, response.body().toString());
                    if (response.body().get("status").getAsString().equals("1")) {
                        FriendRequestListResponse changeRequestResponse = new Gson().fromJson(response.body().toString(), FriendRequestListResponse.class);
                        changeRequests = changeRequestResponse.getData();
                        // Merged only if tab 1 is still selected. Otherwise the cache update above
                        // is the only effect.
                        if (mTabLayout.getSelectedTabPosition() == 1) {
                            refreshChangeList(changeRequests);
                        }
                    } else {
                        handleResponse(response);
                        // As in FriendRequestTask, a status other than "1" empties whichever
                        // adapter is current.
                        adapter.clearItems();
                    }
                } else {
                    handleError(response);
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (call != null) {
                call.cancel();
            }
        }
    }

    /**
     * Runs on a background thread: it looks up the sender's details, then inserts or updates the
     * device contact. onPostExecute submits the status and starts a sync only when the lookup
     * succeeded.
     */
    public class UpdateContactTask extends AsyncTask<Void, Void, Void> {

        /**
         * Request details fetched by fetchRequestDetails, used both for the lookup and later for
         * the status update.
         */
        private RequestDetailsResponse details;
        private boolean failed = false;

        public UpdateContactTask(RequestDetailsResponse details) {
            this.details = details;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the lookup, so the loader covers the whole background
            // step.
            showLoading();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            RequestDetailsResponse.FromUser fromUser = details.getData().getFromUser();
            // Looks up the request's sender together with the signed-in user's id. The two
            // remaining fields are sent as empty strings.
            Call<JsonObject> call = ApiServices.createSearchUserDetailsService().searchUserDetails(new SearchUserDetailRequest("", fromUser.getUserId(), getUserId(), ""));
            try {
                Response<JsonObject> response = call.execute();
                if (response.isSuccessful() && response.body().get("status").getAsString().equals("1")) {
                    // An is_sender of "0" parses the body as the without-details model; any other
                    // value parses it as the with-details model.
                    if (response.body().getAsJsonObject("data").get("is_sender").getAsString().equals("0")) {
                        updateContacts(new Gson().fromJson(response.body().toString(), SearchUserDetailsWithoutDetailsResponse.class), details);
                    } else {
                        updateContacts(new Gson().fromJson(response.body().toString(), SearchUserDetailsWithDetailsResponse.class), details);
                    }
                } else {
                    failed = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // On a failed lookup the loader is hidden, and neither the status update nor the sync
            // runs.
            if (failed) {
                hideLoading();
                return;
            }
            // The status submission and the sync start back to back; the sync does not wait for
            // the server response.
            handleRequestDetails(details);
            syncContacts();
        }
    }

    /**
     * Mirrors UpdateContactTask step for step, but writes through revertContacts. Its success
     * still ends in submitUpdateRequest, where pendingRequestType "1" selects the revert status
     * values.
     */
    public class RevertContactTask extends AsyncTask<Void, Void, Void> {

        private RequestDetailsResponse details;
        private boolean failed = false;

        public RevertContactTask(RequestDetailsResponse details) {
            this.details = details;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            RequestDetailsResponse.FromUser fromUser = details.getData().getFromUser();
            // Uses the same sender lookup as UpdateContactTask, so both paths see the same user
            // data.
            Call<JsonObject> call = ApiServices.createSearchUserDetailsService().searchUserDetails(new SearchUserDetailRequest("", fromUser.getUserId(), getUserId(), ""));
            try {
                Response<JsonObject> response = call.execute();
                if (response.isSuccessful() && response.body().get("status").getAsString().equals("1")) {
                    // Uses the same is_sender split as UpdateContactTask: "0" is the
                    // without-details model, and any other value is the with-details model.
                    if (response.body().getAsJsonObject("data").get("is_sender").getAsString().equals("0")) {
                        revertContacts(new Gson().fromJson(response.body().toString(), SearchUserDetailsWithoutDetailsResponse.class), details);
                    } else {
                        revertContacts(new Gson().fromJson(response.body().toString(), SearchUserDetailsWithDetailsResponse.class), details);
                    }
                } else {
                    failed = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The loader from onPreExecute is hidden here, because no later step would hide it.
            if (failed) {
                hideLoading();
                return;
            }
            // The request status is submitted, then a contact sync starts, just as after an
            // update.
            handleRequestDetails(details);
            syncContacts();
        }
    }
}
