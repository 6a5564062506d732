/*
 * Assigns the one RecyclerView that GroupUserListActivity uses, after the base binding runs. The
 * lookup throws if the layout lacks rv_group_user_details or the view there is not a RecyclerView.
 */
package com.pelvevan.android.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.internal.Utils;

import com.pelvevan.android.R;
import com.pelvevan.android.base.BaseToolBarActivity_ViewBinding;

public class GroupUserListActivity_ViewBinding<T extends GroupUserListActivity> extends BaseToolBarActivity_ViewBinding<T> {
    public GroupUserListActivity_ViewBinding(T target, View source) {
        super(target, source);

        target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.rv_group_user_details, "field 'mRecyclerView'", RecyclerView.class);
    }
}
