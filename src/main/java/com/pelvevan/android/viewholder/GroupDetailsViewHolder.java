/*
 * Holds the image, content and type texts and container of one group-detail row, exposing them
 * through getters. It uses the same view ids as AddEditGroupViewHolder but has no checkbox field,
 * and its package-private @BindView fields are assigned by GroupDetailsViewHolder_ViewBinding
 * rather than by the constructor.
 */
package com.pelvevan.android.viewholder;

import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.BindView;

import com.pelvevan.android.R;
import com.pelvevan.android.base.ItemHolder;
import com.pelvevan.android.customview.RobotoTextView;

public class GroupDetailsViewHolder extends ItemHolder {

    @BindView(R.id.iv_list_item_add_edit_group)
    AppCompatImageView mAppCompatImageView;

    //tv part
    @BindView(R.id.tv_list_item_add_edit_group_content)
    RobotoTextView mRobotoTextViewContent;
    @BindView(R.id.tv_list_item_add_edit_group_type)
    RobotoTextView mRobotoTextViewType;

    //lin part
    @BindView(R.id.ll_list_item_add_edit_group)
    LinearLayout mLinearLayout;

    public GroupDetailsViewHolder(View itemView) {
        super(itemView);
    }

    public AppCompatImageView getmAppCompatImageView() {
        return mAppCompatImageView;
    }

    public RobotoTextView getmRobotoTextViewContent() {
        return mRobotoTextViewContent;
    }

    public RobotoTextView getmRobotoTextViewType() {
        return mRobotoTextViewType;
    }

    public LinearLayout getmLinearLayout() {
        return mLinearLayout;
    }
}
