/*
 * Shows the signed-in user's groups in a swipeable list and lets the user open, add, edit or
 * delete them. onCreate builds the adapter, and refreshGroups checks connectivity before
 * requestGroups loads the list. showGroups sorts the list with datumComparator and replaces the
 * rows. Row taps, the edit action and the add menu item launch other screens for a result, and
 * onActivityResult reloads on an OK result. A confirmed delete sends its request and reloads on
 * success; each network path shows progress first and hides it in both callbacks.
 */
package com.pelvevan.android.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import butterknife.BindView;

import com.bumptech.glide.Glide;
import com.daimajia.swipe.SwipeLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pelvevan.android.R;
import com.pelvevan.android.api.ApiServices;
import com.pelvevan.android.api.requestmodel.Datum;
import com.pelvevan.android.api.requestmodel.GroupIdRequest;
import com.pelvevan.android.api.requestmodel.UserIdQuery;
import com.pelvevan.android.api.responsemodel.StatusMessageResponse;
import com.pelvevan.android.api.responsemodel.UserListResponse;
import com.pelvevan.android.base.BaseToolBarActivity;
import com.pelvevan.android.base.ViewTypeAdapter;
import com.pelvevan.android.util.CircleCropTransformation;
import com.pelvevan.android.util.DividerItemDecoration;
import com.pelvevan.android.util.NetworkUtils;
import com.pelvevan.android.viewholder.GroupsViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GroupsActivity extends BaseToolBarActivity {

    /**
     * Class passed to logResponse with each successful body.
     */
    private static final Class activityClass = GroupsActivity.class;
    private ViewTypeAdapter<Datum, GroupsViewHolder> adapter;
    @BindView(R.id.rv_groups)
    RecyclerView mRecyclerView;
    // Default group first, the rest by name ignoring case.
    Comparator<Datum> datumComparator = new Comparator<Datum>() {

        @Override
        public int compare(Datum o1, Datum o2) {
            return compareDatums(o1, o2);
        }

        // If datumA is default it sorts first; otherwise, if datumB is default, datumA sorts after
        // it. Otherwise the names compare ignoring case, so "beta" and "Alpha" order as "Alpha",
        // "beta".
        public int compareDatums(Datum datumA, Datum datumB) {
            if (datumA.isDefault()) {
                return -1;
            }
            if (datumB.isDefault()) {
                return 1;
            }
            return datumA.getGroupName().compareToIgnoreCase(datumB.getGroupName());
        }
    };

    public static Intent newIntent(Context context) {
        return new Intent(context, GroupsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        setupAdapter();
        refreshGroups();
    }

    private void setupAdapter() {
        adapter = new ViewTypeAdapter<Datum, GroupsViewHolder>(GroupsViewHolder.class,
                R.layout.layout_list_item_groups, R.id.swipeLayout) {
            @Override
            protected void bindItem(final GroupsViewHolder holder, Datum item, int position) {
                // The group image loads through Glide with a placeholder, an error drawable and a
                // circle crop.
                Glide.with(GroupsActivity.this).load(item.getGroupImage())
                        .placeholder(R.drawable.ic_default_image_settings_new).transform(new CircleCropTransformation(GroupsActivity.this))
                        .error(R.drawable.ic_default_image_settings).into(holder.getmAppCompatImageView());


                // The tag carries the item so the click listener reads the current row's data from
                // the view, even after the holder is rebound to another group.
                holder.getmLinearLayout().setTag(item);
                holder.getmLinearLayout().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // While any row is swiped open, a tap only closes all rows; the details
                        // screen opens only on a tap when none is open.
                        if (hasOpenSwipeLayout()) {
                            adapter.closeAllItems();
                        } else {
                            Datum data = (Datum) view.getTag();

                            // Request code 115 is shared with the edit action, and an OK result
                            // for it reloads the list.
                            launchIntentForResult(GroupDetailsActivity.newIntent(GroupsActivity.this, data.getUserGroupId()), 115);
                        }

                    }
                });

                // The default group gets no delete action. Both branches set visibility because
                // holders are reused, and a row that once showed the default group would otherwise
                // keep its delete button hidden.
                if (item.isDefault()) {
                    holder.getActionDelete().setVisibility(View.GONE);
                } else {
                    holder.getActionDelete().setVisibility(View.VISIBLE);
                }

                holder.getActionEdit().setTag(item);
                holder.getActionEdit().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The swiped row closes before the next screen or dialog appears.
                        holder.getSwipeLayout().close(true, true);

                        Datum data = (Datum) view.getTag();

                        launchIntentForResult(AddEditGroupActivity.createIntent(GroupsActivity.this, data.getUserGroupId()), 115);
                    }
                });


                holder.getActionDelete().setTag(item);
                holder.getActionDelete().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        holder.getSwipeLayout().close(true, true);

                        Datum data = (Datum) view.getTag();
                        // Deletion waits for the user to confirm in a dialog.
                        confirmDelete(data);
                    }
                });

                holder.getmRobotoTextViewGroupName().setText(item.getGroupName());
            }
        };

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this));
        mRecyclerView.setAdapter(adapter);
    }

    /**
     * Walks the adapter's open items, treating each as a SwipeLayout, and reports whether any is
     * fully open. It returns false when the adapter is not built yet.
     */
    private boolean hasOpenSwipeLayout() {
        if (adapter != null) {
            for (int i = 0; i < adapter.getOpenItems().size(); i++) {
                if (((SwipeLayout) adapter.getOpenItems().get(i)).getOpenStatus() == SwipeLayout.Status.Open) {
                    return true;
                }
            }
        }
        return false;
    }

    private void refreshGroups() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            requestGroups();
        } else {
            showSnackbar(R.string.default_no_internet_connection_message);
        }
    }

    private void requestGroups() {
        showProgress();
        // The query is built from getSignedInUserId().
        ApiServices.createMyGroupsService().myGroups(new UserIdQuery(getSignedInUserId())).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                hideProgress();
                if (response.isSuccessful()) {
                    logResponse(activityClass, response.body().toString());

                    // A 2xx response still fails unless its "status" field is the string "1";
                    // other values show the server's message instead.
                    if (response.body().get("status").getAsString().equals("1")) {


                        Gson gson = new Gson();
                        UserListResponse userListResponse = gson.fromJson(response.body().toString(), UserListResponse.class);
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
                // A failed call hides progress and shows a message; the list keeps its old rows.
                hideProgress();
                showSnackbar(R.string.default_no_internet_connection_message);
            }
        });
    }

    private void showGroups(UserListResponse userListResponse) {
        // An empty result clears the old rows, so a group deleted last does not linger on screen,
        // and shows a message.
        if (userListResponse.getData().size() == 0) {
            showSnackbar(R.string.no_groups_found);
            adapter.clearItems();
        } else {
            // Sorting a new list leaves the response's own list in its original order.
            List<Datum> datumList = new ArrayList<>(userListResponse.getData());
            Collections.sort(datumList, datumComparator);
            adapter.replaceItems(datumList);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_groups;
    }

    @Override
    protected int getMenuResId() {
        return R.menu.menu_groups;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finishWithResultCancel();
        } else if (item.getItemId() == R.id.menu_item_add_group) {
            // Passes an empty group id, unlike the edit action, which passes the row's id; an OK
            // result for request code 114 triggers a reload.
            launchIntentForResult(AddEditGroupActivity.createIntent(this, ""), 114);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // OK results for codes 114, 115 or 119 all reload the list from the server; any other
        // result is ignored.
        if (requestCode == 114 && resultCode == RESULT_OK) {
            refreshGroups();
        } else if (requestCode == 115 && resultCode == RESULT_OK) {
            refreshGroups();
        } else if (requestCode == 119 && resultCode == RESULT_OK) {
            refreshGroups();
        }
    }

    private void confirmDelete(final Datum data) {
        showChoiceDialog(
                R.string.default_confirm_dialog_title, R.string.are_you_sure_you_want_delete_this_group, R.string.default_confirm_dialog_positive_button_title,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button acts; the negative listener is empty, so
                        // cancelling just closes the dialog.
                        deleteGroupIfOnline(data);
                    }
                },
                R.string.default_confirm_dialog_negative_button_title,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
    }

    private void deleteGroupIfOnline(Datum data) {
        // Without a network nothing is sent and the group stays in the list.
        if (NetworkUtils.isNetworkAvailable(this)) {
            requestDeleteGroup(data);
        } else {
            showSnackbar(R.string.default_no_internet_connection_message);
        }
    }

    private void requestDeleteGroup(Datum data) {
        showProgress();
        GroupIdRequest request = new GroupIdRequest(data.getUserGroupId());
        ApiServices.createDeleteGroupService().deleteGroup(request).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                hideProgress();
                if (response.isSuccessful()) {
                    logResponse(activityClass, response.body().toString());
                    // On status "1" the server's message is shown and the whole list is fetched
                    // again, rather than removing the row locally.
                    if (response.body().get("status").getAsString().equals("1")) {
                        Gson gson = new Gson();
                        StatusMessageResponse responseMessage = gson.fromJson(response.body().toString(), StatusMessageResponse.class);
                        showMessage(responseMessage.getMessage());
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
                // A failed delete leaves the list as it was and shows the connection message.
                hideProgress();
                showSnackbar(R.string.default_no_internet_connection_message);
            }
        });
    }

}
