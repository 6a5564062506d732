/*
 * Holds the image, content and type texts, checkbox and container of one row and exposes them
 * through getters, so code outside this package can fill and read the row. The fields are
 * package-private and carry @BindView, so AddEditGroupViewHolder_ViewBinding in the same package
 * can assign them from the row view.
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

public class AddEditGroupViewHolder extends ItemHolder {

    @BindView(R.id.iv_list_item_add_edit_group)
    AppCompatImageView mAppCompatImageView;

    //tv part
    @BindView(R.id.tv_list_item_add_edit_group_content)
    RobotoTextView mRobotoTextViewContent;
    @BindView(R.id.tv_list_item_add_edit_group_type)
    RobotoTextView mRobotoTextViewType;

    //cb part
    @BindView(R.id.cb_list_item_add_edit_group)
    RobotoCheckBox mRobotoCheckBox;

    //lin part
    @BindView(R.id.ll_list_item_add_edit_group)
    LinearLayout mLinearLayout;


    public AddEditGroupViewHolder(View itemView) {
        // Only forwards the row view to ItemHolder; this constructor assigns none of the annotated
        // fields.
        super(itemView);
    }

    public RobotoCheckBox getmRobotoCheckBox() {
        return mRobotoCheckBox;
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
