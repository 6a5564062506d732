/*
 * Fills a ChooseGroupsViewHolder's four annotated fields by looking each view up by resource id in
 * the row view, and nulls them again in unbind. unbind may run only once, because it clears target
 * and a second call throws IllegalStateException.
 */
package com.pelvevan.android.viewholder;

import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelvevan.android.R;
import com.pelvevan.android.customview.RobotoCheckBox;
import com.pelvevan.android.customview.RobotoTextView;

/**
 * Binding file for {@link ChooseGroupsViewHolder}.
 */
public class ChooseGroupsViewHolder_ViewBinding<T extends ChooseGroupsViewHolder> implements Unbinder {
    protected T target;

    public ChooseGroupsViewHolder_ViewBinding(T target, View source) {
        this.target = target;

        // Each lookup fails with an error naming the field when the id is missing or the view has
        // a different type, so an incomplete layout is caught when the holder is bound.
        target.mLinearLayout = Utils.findRequiredViewAsType(source, R.id.ll_list_item_groups, "field 'mLinearLayout'",
                LinearLayout.class);

        target.mAppCompatImageView = Utils.findRequiredViewAsType(source, R.id.iv_list_item_groups, "field 'mAppCompatImageView'",
                AppCompatImageView.class);

        target.mRobotoTextViewGroupName = Utils.findRequiredViewAsType(source, R.id.tv_list_item_groups, "field 'mRobotoTextViewGroupName'",
                RobotoTextView.class);

        target.mRobotoCheckBox = Utils.findRequiredViewAsType(source, R.id.cb_list_item_groups, "field 'mRobotoCheckBox'",
                RobotoCheckBox.class);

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
        target.mRobotoTextViewGroupName = null;
        target.mRobotoCheckBox = null;

        this.target = null;
    }
}
