/*
 * Holds the container, image, full-name and username texts of one group-member row and exposes
 * them through getters. The package-private @BindView fields are assigned by
 * GroupUserListViewHolder_ViewBinding; the constructor itself only forwards the row view to
 * ItemHolder.
 */
package com.pelvevan.android.viewholder;

import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.BindView;

import com.pelvevan.android.R;
import com.pelvevan.android.base.ItemHolder;
import com.pelvevan.android.customview.RobotoTextView;

public class GroupUserListViewHolder extends ItemHolder {

    @BindView(R.id.ll_list_item_group_user_details)
    LinearLayout mLinearLayout;

    @BindView(R.id.iv_list_item_group_user_details)
    AppCompatImageView mAppCompatImageView;

    @BindView(R.id.tv_list_item_group_user_details_full_name)
    RobotoTextView mRobotoTextViewFullName;

    @BindView(R.id.tv_list_item_group_user_details_username)
    RobotoTextView mRobotoTextViewUsername;


    public GroupUserListViewHolder(View itemView) {
        super(itemView);
    }

    public LinearLayout getmLinearLayout() {
        return mLinearLayout;
    }

    public AppCompatImageView getmAppCompatImageView() {
        return mAppCompatImageView;
    }

    public RobotoTextView getmRobotoTextViewFullName() {
        return mRobotoTextViewFullName;
    }

    public RobotoTextView getmRobotoTextViewUsername() {
        return mRobotoTextViewUsername;
    }
}
