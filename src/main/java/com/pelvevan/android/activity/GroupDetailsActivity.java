/*
 * Shows one group's name, image and contact entries, fetched from the server by the group id
 * passed in the launching intent. onCreate reads the id and builds the list adapter. loadDetails
 * then checks connectivity, and fetchGroupDetails sends the request. Its callback parses the body
 * into detailsResponse, and showGroupDetails fills the header and the list. The options menu later
 * reads the same detailsResponse field to open the member list, so that entry does nothing until a
 * load has succeeded.
 */
package com.pelvevan.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuItem;

import butterknife.BindView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pelvevan.android.R;
import com.pelvevan.android.api.ApiServices;
import com.pelvevan.android.api.requestmodel.GroupRequest;
import com.pelvevan.android.api.responsemodel.GroupDetailsResponse;
import com.pelvevan.android.api.responsemodel.LoginResponse;
import com.pelvevan.android.base.BaseRecyclerAdapter;
import com.pelvevan.android.base.BaseToolBarActivity;
import com.pelvevan.android.util.DividerItemDecoration;
import com.pelvevan.android.customview.RobotoTextView;
import com.pelvevan.android.model.AddEditGroup;
import com.pelvevan.android.util.CircleCropTransformation;
import com.pelvevan.android.util.NetworkUtils;
import com.pelvevan.android.viewholder.GroupDetailsViewHolder;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GroupDetailsActivity extends BaseToolBarActivity {

    /**
     * Class handed to logResponse along with each successful response body.
     */
    private static final Class activityClass = AddEditGroupActivity.class;
    /**
     * Stays null until a response with status "1" is parsed; onOptionsItemSelected checks it
     * before opening the member list.
     */
    GroupDetailsResponse detailsResponse;
    private String groupId;
    private BaseRecyclerAdapter<AddEditGroup, GroupDetailsViewHolder> adapter;
    @BindView(R.id.iv_add_edit_group)
    AppCompatImageView mAppCompatImageView;
    @BindView(R.id.rv_add_edit_group)
    RecyclerView mRecyclerView;
    @BindView(R.id.tv_add_edit_group)
    RobotoTextView mRobotoTextView;

    /**
     * Builds the launch intent; onCreate reads the id back under the same "UserGroupId" key, so
     * the two strings must match.
     */
    public static Intent newIntent(Context context, String userGroupId) {

        Intent intent = new Intent(context, GroupDetailsActivity.class);
        intent.putExtra("UserGroupId", userGroupId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        groupId = getIntent().getStringExtra("UserGroupId");

        // The title is set only for a non-empty id; with an empty id fetchGroupDetails also sends
        // nothing, so the screen stays empty.
        if (!TextUtils.isEmpty(groupId)) {
            getSupportActionBar().setTitle(R.string.title_activity_group_details);
        }

        // The adapter must exist before loading, because the response callback hands its rows to
        // adapter.replaceItems.
        setupAdapter();
        loadDetails(groupId);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_group_details;
    }

    @Override
    protected int getMenuResId() {
        return R.menu.menu_group_details;
    }

    private void setupAdapter() {
        adapter = new BaseRecyclerAdapter<AddEditGroup, GroupDetailsViewHolder>(GroupDetailsViewHolder.class,
                R.layout.layout_list_item_group_details) {
            @Override
            protected void bindItem(GroupDetailsViewHolder holder, AddEditGroup item, int position) {


                // Category codes come from the build*Items methods: 1 for phones, 2 for emails, 3
                // for addresses. Any other value matches no case and leaves whatever image the
                // reused holder last showed.
                switch (item.getCategory()) {
                    case 1:
                        holder.getmAppCompatImageView().setImageResource(R.drawable.ic_phone_no);
                        break;
                    case 2:
                        holder.getmAppCompatImageView().setImageResource(R.drawable.ic_username);
                        break;
                    case 3:
                        holder.getmAppCompatImageView().setImageResource(R.drawable.ic_address);
                        break;
                }


                // The row keeps its item as a tag so code that holds only the view can recover the
                // data.
                holder.getmLinearLayout().setTag(item);

                holder.getmRobotoTextViewContent().setText(item.getContent());
                holder.getmRobotoTextViewType().setText(item.getType());
            }
        };
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this));
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(adapter);
    }

    private List<AddEditGroup> buildPhoneItems(List<LoginResponse.Phone> phones) {
        List<AddEditGroup> items = new ArrayList<>();
        // Each phone becomes a category-1 row whose text is the country code, a space, then the
        // number, so code "X" and number "Y" give "X Y".
        for (LoginResponse.Phone phone : phones) {
            items.add(new AddEditGroup(phone.getMoreId(), 1, phone.getLabel(), phone.getCountryCode() + " " + phone.getMoreValue()));
        }
        return items;
    }

    private List<AddEditGroup> buildEmailItems(List<LoginResponse.Email> emails) {
        List<AddEditGroup> items = new ArrayList<>();
        for (LoginResponse.Email email : emails) {
            // Emails become category-2 rows showing the value unchanged.
            items.add(new AddEditGroup(email.getMoreId(), 2, email.getLabel(), email.getMoreValue()));
        }
        return items;
    }

    private List<AddEditGroup> buildAddressItems(List<LoginResponse.Address> addresses) {
        List<AddEditGroup> items = new ArrayList<>();
        for (LoginResponse.Address address : addresses) {
            // Address rows use category 3 and a single text line built by formatAddress.
            items.add(new AddEditGroup(address.getMoreId(), 3, address.getLabel(), formatAddress(address)));
        }
        return items;
    }

    // Joins the non-empty address parts with ", ".
    private String formatAddress(LoginResponse.Address address) {
        List<CharSequence> items = new LinkedList<>();
        if (!TextUtils.isEmpty(address.getStreetOne())) {
            items.add(address.getStreetOne());
        }
        if (!TextUtils.isEmpty(address.getStreetTwo())) {
            items.add(address.getStreetTwo());
        }
        if (!TextUtils.isEmpty(address.getCity())) {
            items.add(address.getCity());
        }
        if (!TextUtils.isEmpty(address.getState())) {
            items.add(address.getState());
        }
        if (!TextUtils.isEmpty(address.getCountry())) {
            items.add(address.getCountry());
        }
        if (!TextUtils.isEmpty(address.getPincode())) {
            items.add(address.getPincode());
        }

        // Parts keep the order street one, street two, city, state, country, pincode. For example,
        // street one "A", an empty street two and city "C" give "A, C", and an address with every
        // part empty gives "".
        return TextUtils.join(", ", items);
    }

    private void loadDetails(String groupId) {
        // Without a network no request is made; the screen keeps its empty state and shows only
        // the snackbar.
        if (NetworkUtils.isNetworkAvailable(this)) {
            fetchGroupDetails(groupId);
        } else {
            showSnackbar(R.string.default_no_internet_connection_message);
        }
    }

    private void fetchGroupDetails(String userGroupId) {
        if (!TextUtils.isEmpty(userGroupId)) {
            showProgress();
            ApiServices.createGroupDetailsService().groupDetails(new GroupRequest(userGroupId)).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    hideProgress();
                    // There are three outcomes: an HTTP error goes to handleErrorResponse, a
                    // success whose "status" field is not "1" shows the server message, and only
                    // status "1" parses and shows the details.
                    if (response.isSuccessful()) {

                        logResponse(activityClass, response.body().toString());
                        if (response.body().get("status").getAsString().equals("1")) {
                            Gson gson = new Gson();
                            // The whole body is parsed again with Gson and kept in the field so
                            // the menu can later pass its data on.
                            detailsResponse = gson.fromJson(response.body().toString(), GroupDetailsResponse.class);
                            showGroupDetails(detailsResponse);
                        } else {
                            showMessageFromBody(response);
                        }
                    } else {
                        handleErrorResponse(response);
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    // A failed call hides progress and shows the connection message.
                    hideProgress();
                    showSnackbar(R.string.default_no_internet_connection_message);
                }
            });
        }
    }

    private void showGroupDetails(GroupDetailsResponse details) {

        // Fills the header from the parsed data. Glide shows a placeholder while the image loads
        // and a fallback drawable if it fails, both cropped to a circle.
        mRobotoTextView.setText(details.getData().getGroupName());

        Glide.with(this).load(details.getData().getGroupImage())
                .placeholder(R.drawable.ic_default_image_settings_new).transform(new CircleCropTransformation(this))
                .error(R.drawable.ic_default_image_settings).into(mAppCompatImageView);

        // Rows are ordered phones, then emails, then addresses, and they replace any earlier
        // contents of the list.
        List<AddEditGroup> items = new ArrayList<>();
        items.addAll(buildPhoneItems(details.getData().getPhones()));
        items.addAll(buildEmailItems(details.getData().getEmails()));
        items.addAll(buildAddressItems(details.getData().getAddresses()));


        adapter.replaceItems(items);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finishWithResultCancel();
        } else if (item.getItemId() == R.id.menu_item_group_users && detailsResponse != null) {

            // Serializes the loaded data to JSON for GroupUserListActivity, which parses it back
            // with Gson into the same Data type.
            Intent intent = GroupUserListActivity.newIntent(this, new Gson().toJson(detailsResponse.getData()));
            launchIntent(intent);

        }
        // Home still falls through to the superclass after finishing with a cancel result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result for request code 115 finishes this screen through finishWithResultOk.
        // GroupsActivity opens this screen under 115 and reloads its groups when that code returns
        // OK.
        if (requestCode == 115 && resultCode == RESULT_OK) {
            finishWithResultOk();
        }
    }
}
