/*
 * Holds the container, group-name text, checkbox and image of one group-choice row and exposes
 * them through getters for code outside this package. The package-private @BindView fields are
 * assigned by ChooseGroupsViewHolder_ViewBinding; the constructor itself only forwards the row
 * view to ItemHolder.
 */
package com.pelvevan.android.viewholder;

import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.BindView;

import com.pelvevan.android.R;
import com.pelvevan.android.base.ItemHolder;
import com.pelvevan.android.customview.RobotoCheckBox;
import com.pelvevan.android.customview.RobotoTextView;

public class ChooseGroupsViewHolder extends ItemHolder {

    @BindView(R.id.ll_list_item_groups)
    LinearLayout mLinearLayout;

    @BindView(R.id.tv_list_item_groups)
    RobotoTextView mRobotoTextViewGroupName;

    @BindView(R.id.cb_list_item_groups)
    RobotoCheckBox mRobotoCheckBox;

    @BindView(R.id.iv_list_item_groups)
    AppCompatImageView mAppCompatImageView;

    public ChooseGroupsViewHolder(View itemView) {
        super(itemView);
    }

    public LinearLayout getmLinearLayout() {
        return mLinearLayout;
    }

    public RobotoTextView getmRobotoTextViewGroupName() {
        return mRobotoTextViewGroupName;
    }

    public RobotoCheckBox getmRobotoCheckBox() {
        return mRobotoCheckBox;
    }

    public AppCompatImageView getmAppCompatImageView() {
        return mAppCompatImageView;
    }
}
