/*
 * Lists the members of one group from data handed over in the launching intent, without any
 * network call. newIntent stores the group data as a JSON string. onCreate parses it back into
 * GroupDetailsResponse.Data, titles the bar with the group name, builds the adapter and fills it
 * with the user list. Tapping a row opens that user's details screen.
 */
package com.pelvevan.android.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import butterknife.BindView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.pelvevan.android.R;
import com.pelvevan.android.api.responsemodel.GroupDetailsResponse;
import com.pelvevan.android.base.BaseRecyclerAdapter;
import com.pelvevan.android.base.BaseToolBarActivity;
import com.pelvevan.android.util.BitmapUtils;
import com.pelvevan.android.util.CircleCropTransformation;
import com.pelvevan.android.util.DividerItemDecoration;
import com.pelvevan.android.viewholder.GroupUserListViewHolder;

public class GroupUserListActivity extends BaseToolBarActivity {
    /**
     * Shared key, used for writing the extra in newIntent and for reading it in onCreate.
     */
    private static String detailsKey = "GroupDetails";
    private BaseRecyclerAdapter<GroupDetailsResponse.UserList, GroupUserListViewHolder> adapter;
    @BindView(R.id.rv_group_user_details)
    RecyclerView mRecyclerView;
    private Class activityClass = GroupUserListActivity.class;

    public static Intent newIntent(Context context, String detailsResponse) {

        Intent intent = new Intent(context, GroupUserListActivity.class);
        intent.putExtra(detailsKey, detailsResponse);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        Gson gson = new Gson();
        // The extra is expected to hold the JSON that GroupDetailsActivity writes from its loaded
        // data; the group name and user list are both read from this one object.
        GroupDetailsResponse.Data data = gson.fromJson(intent.getStringExtra(detailsKey), GroupDetailsResponse.Data.class);

        getSupportActionBar().setTitle(data.getGroupName());
        // The adapter is created before bindData, which passes the users to it and replaces any
        // earlier rows.
        setupAdapter();
        bindData(data);
    }

    private void bindData(GroupDetailsResponse.Data data) {
        adapter.replaceItems(data.getUserList());
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_group_user_list;
    }

    @Override
    protected int getMenuResId() {
        return 0;
    }

    private void setupAdapter() {
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this));
        adapter = new BaseRecyclerAdapter<GroupDetailsResponse.UserList, GroupUserListViewHolder>(GroupUserListViewHolder.class,
                R.layout.layout_list_item_group_user_details) {
            @Override
            protected void bindItem(GroupUserListViewHolder holder, final GroupDetailsResponse.UserList user, int position) {
                // The full name is first name, a space, then last name. It is also the text for a
                // letter avatar when the user has no image.
                loadAvatar(user.getFirstName() + " " + user.getLastName(), user.getProfileImage(), holder.getmAppCompatImageView());

                holder.getmRobotoTextViewFullName().setText(user.getFirstName() + " " + user.getLastName());
                holder.getmRobotoTextViewUsername().setText(user.getUsername());

                // The user parameter is final so the listener can capture it; each click opens the
                // details screen for that row's own user id.
                holder.getmLinearLayout().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        launchIntent(SearchUserDetailsActivity.createIntent(GroupUserListActivity.this, user.getUserId(), true));
                    }
                });
            }
        };
        mRecyclerView.setAdapter(adapter);

    }

    // Without a profile image, a letter avatar is drawn from the name.
    private void loadAvatar(String letters, String profileImageUrl, AppCompatImageView mImageViewAvatar) {
        // An empty or null URL both count as no image, as TextUtils.isEmpty treats them alike.
        if (TextUtils.isEmpty(profileImageUrl)) {
            int colorToUse = ContextCompat.getColor(this, R.color.color_gray);
            // The avatar is rendered to bytes, which Glide then loads and crops to a circle
            // exactly like a fetched image, with the same placeholder and error drawables.
            byte[] bitmapData = BitmapUtils.createLetterAvatar(letters, colorToUse, Color.WHITE, BitmapUtils.AvatarSize.LARGE);
            Glide.with(this)
                    .load(bitmapData)
                    .transform(new CircleCropTransformation(this))
                    .placeholder(R.drawable.ic_default_image_settings_new)
                    .error(R.drawable.ic_default_image_settings)
                    .into(mImageViewAvatar);
        } else {
            Glide.with(this)
                    .load(profileImageUrl)
                    .transform(new CircleCropTransformation(this))
                    .placeholder(R.drawable.ic_default_image_settings_new)
                    .error(R.drawable.ic_default_image_settings)
                    .into(mImageViewAvatar);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home finishes with a cancel result and still returns the superclass's answer.
            finishWithResultCancel();
        }
        return super.onOptionsItemSelected(item);
    }
}
