/*
 * Fills a GroupUserListViewHolder's four annotated fields by looking each view up by resource id
 * in the row view, and nulls them again in unbind. unbind can run once; it clears target, and a
 * second call throws IllegalStateException.
 */
package com.pelvevan.android.viewholder;

import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelvevan.android.R;
import com.pelvevan.android.customview.RobotoTextView;

/**
 * Binding file for {@link GroupUserListViewHolder}.
 */
public class GroupUserListViewHolder_ViewBinding<T extends GroupUserListViewHolder> implements Unbinder {
    protected T target;

    public GroupUserListViewHolder_ViewBinding(T target, View source) {
        this.target = target;

        // Each lookup fails with an error naming the field when the id is absent or the view type
        // does not match, so the layout must supply all four views.
        target.mLinearLayout = Utils.findRequiredViewAsType(source, R.id.ll_list_item_group_user_details, "field 'mLinearLayout'",
                LinearLayout.class);
        target.mAppCompatImageView = Utils.findRequiredViewAsType(source, R.id.iv_list_item_group_user_details, "field 'mAppCompatImageView'",
                        AppCompatImageView.class);
        target.mRobotoTextViewFullName = Utils.findRequiredViewAsType(source, R.id.tv_list_item_group_user_details_full_name,
                "field 'mRobotoTextViewFullName'", RobotoTextView.class);
        target.mRobotoTextViewUsername = Utils.findRequiredViewAsType(source, R.id.tv_list_item_group_user_details_username,
                "field 'mRobotoTextViewUsername'", RobotoTextView.class);
    }

    @Override
    public void unbind() {


        T target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        // Clearing the fields releases the holder's references to this row's views.
        target.mLinearLayout = null;
        target.mAppCompatImageView = null;
        target.mRobotoTextViewFullName = null;
        target.mRobotoTextViewUsername = null;

        this.target = null;
    }
}
