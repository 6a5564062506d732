/*
 * Fills an AddEditGroupViewHolder's five annotated fields by looking each view up by resource id
 * in the row view, and nulls them again in unbind. unbind can run once: it clears target, and a
 * second call throws IllegalStateException.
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
 * Binding file for {@link AddEditGroupViewHolder}.
 */

public class AddEditGroupViewHolder_ViewBinding<T extends AddEditGroupViewHolder> implements Unbinder {
    protected T target;

    public AddEditGroupViewHolder_ViewBinding(T target, View source) {
        this.target = target;

        // findRequiredViewAsType fails with an error naming the field when the id is absent or the
        // view has another type, so a layout missing any of these five views fails at binding time
        // rather than later in a getter.
        target.mAppCompatImageView = Utils.findRequiredViewAsType(source, R.id.iv_list_item_add_edit_group, "field 'mAppCompatImageView'",
                AppCompatImageView.class);
        target.mRobotoTextViewContent = Utils.findRequiredViewAsType(source, R.id.tv_list_item_add_edit_group_content, "field 'mRobotoTextViewContent'",
                RobotoTextView.class);
        target.mRobotoTextViewType = Utils.findRequiredViewAsType(source, R.id.tv_list_item_add_edit_group_type, "field 'mRobotoTextViewType'",
                RobotoTextView.class);
        target.mRobotoCheckBox = Utils.findRequiredViewAsType(source, R.id.cb_list_item_add_edit_group, "field 'mRobotoCheckBox'",
                RobotoCheckBox.class);
        target.mLinearLayout = Utils.findRequiredViewAsType(source, R.id.ll_list_item_add_edit_group, "field 'mLinearLayout'",
                LinearLayout.class);
    }

    @Override
    public void unbind() {

        T target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        // Nulling the fields drops the holder's references to the row's views.
        target.mAppCompatImageView = null;
        target.mRobotoTextViewContent = null;
        target.mRobotoTextViewType = null;
        target.mRobotoCheckBox = null;
        target.mLinearLayout = null;

        this.target = null;
    }
}
