/*
 * Fills a GroupsViewHolder's eight annotated fields by looking each view up by resource id in the
 * row view, and nulls them again in unbind. unbind can run once, since it clears target and a
 * second call throws IllegalStateException.
 */
package com.pelvevan.android.viewholder;

import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.daimajia.swipe.SwipeLayout;
import com.pelvevan.android.R;
import com.pelvevan.android.customview.RobotoTextView;

/**
 * Binding file for {@link GroupsViewHolder}.
 */
public class GroupsViewHolder_ViewBinding<T extends GroupsViewHolder> implements Unbinder {
    protected T target;

    public GroupsViewHolder_ViewBinding(T target, View source) {
        this.target = target;

        // Typed lookups fail with an error naming the field when the id is missing or the view has
        // another type, so the row layout must contain every view listed here.
        target.llRightSide = Utils.findRequiredViewAsType(source, R.id.llRightSide, "field 'llRightSide'", LinearLayout.class);
        target.ivActionEdit = Utils.findRequiredViewAsType(source, R.id.ivActionEdit, "field 'ivActionEdit'", AppCompatImageView.class);
        target.ivActionDelete = Utils.findRequiredViewAsType(source, R.id.ivActionDelete, "field 'ivActionDelete'", AppCompatImageView.class);
        // viewRight is declared as a plain View, so it needs no cast and uses the untyped lookup.
        target.viewRight = Utils.findRequiredView(source, R.id.viewRight, "field 'viewRight'");

        // This overwrites nothing meaningful if the holder's constructor already found the same
        // SwipeLayout; both lookups use R.id.swipeLayout in the same row view.
        target.swipeLayout = Utils.findRequiredViewAsType(source, R.id.swipeLayout, "field 'swipeLayout'",
                SwipeLayout.class);

        target.mLinearLayout = Utils.findRequiredViewAsType(source, R.id.ll_list_item_groups, "field 'mLinearLayout'",
                LinearLayout.class);

        target.mAppCompatImageView = Utils.findRequiredViewAsType(source, R.id.iv_list_item_groups, "field 'mAppCompatImageView'",
                AppCompatImageView.class);

        target.mRobotoTextViewGroupName = Utils.findRequiredViewAsType(source, R.id.tv_list_item_groups, "field 'mRobotoTextViewGroupName'",
                RobotoTextView.class);


    }

    @Override
    public void unbind() {


        T target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        // Clearing all eight fields releases the holder's references to this row's views,
        // including the swipe layout and its action icons.
        target.llRightSide = null;
        target.ivActionEdit = null;
        target.ivActionDelete = null;
        target.viewRight = null;
        target.swipeLayout = null;
        target.mLinearLayout = null;
        target.mAppCompatImageView = null;
        target.mRobotoTextViewGroupName = null;

        this.target = null;
    }
}
