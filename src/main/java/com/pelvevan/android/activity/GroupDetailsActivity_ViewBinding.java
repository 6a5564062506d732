/*
 * Assigns the three views GroupDetailsActivity reads, after the base class binds its own views, by
 * looking each one up by id in the source view. Utils.findRequiredViewAsType throws when a view is
 * missing or of another type, so the layout must contain all three ids with matching view classes.
 */
package com.pelvevan.android.activity;

import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.internal.Utils;

import com.pelvevan.android.R;
import com.pelvevan.android.base.BaseToolBarActivity_ViewBinding;
import com.pelvevan.android.customview.RobotoTextView;

public class GroupDetailsActivity_ViewBinding<T extends GroupDetailsActivity> extends BaseToolBarActivity_ViewBinding<T> {
    public GroupDetailsActivity_ViewBinding(T target, View source) {
        super(target, source);

        target.mAppCompatImageView = Utils.findRequiredViewAsType(source, R.id.iv_add_edit_group, "field 'mAppCompatImageView'", AppCompatImageView.class);
        target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.rv_add_edit_group, "field 'mRecyclerView'", RecyclerView.class);
        target.mRobotoTextView = Utils.findRequiredViewAsType(source, R.id.tv_add_edit_group, "field 'mRobotoTextView'", RobotoTextView.class);
    }
}
