/*
 * Fills a GroupDetailsViewHolder's four annotated fields by looking each view up by resource id in
 * the row view, and nulls them again in unbind. unbind can be called only once; after it clears
 * target, a second call throws IllegalStateException.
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
 * Binding file for {@link GroupDetailsViewHolder}.
 */

public class GroupDetailsViewHolder_ViewBinding<T extends GroupDetailsViewHolder> implements Unbinder {
    protected T target;

    public GroupDetailsViewHolder_ViewBinding(T target, View source) {
        this.target = target;

        // A missing id or a view of another type makes the lookup fail with an error naming the
        // field, so the row layout must contain all four views.
        target.mAppCompatImageView = Utils.findRequiredViewAsType(source, R.id.iv_list_item_add_edit_group, "field 'mAppCompatImageView'",
                AppCompatImageView.class);
        target.mRobotoTextViewContent = Utils.findRequiredViewAsType(source, R.id.tv_list_item_add_edit_group_content, "field 'mRobotoTextViewContent'",
                RobotoTextView.class);
        target.mRobotoTextViewType = Utils.findRequiredViewAsType(source, R.id.tv_list_item_add_edit_group_type, "field 'mRobotoTextViewType'",
                RobotoTextView.class);
        target.mLinearLayout = Utils.findRequiredViewAsType(source, R.id.ll_list_item_add_edit_group, "field 'mLinearLayout'",
                LinearLayout.class);
    }

    @Override
    public void unbind() {

        T target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        // Clearing the fields releases the holder's references to this row's views.
        target.mAppCompatImageView = null;
        target.mRobotoTextViewContent = null;
        target.mRobotoTextViewType = null;
        target.mLinearLayout = null;

        this.target = null;
    }
}
