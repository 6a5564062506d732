/*
 * Binds ContactDatabaseSyncActivity's title and progress bar from the layout, failing with the
 * named field if either view is missing.
 */
package com.pelvevan.android.activity;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.pelvevan.android.R;
import com.pelvevan.android.base.BaseAppCompatActivity_ViewBinding;

public class ContactDatabaseSyncActivity_ViewBinding<T extends ContactDatabaseSyncActivity> extends BaseAppCompatActivity_ViewBinding<T> {
    public ContactDatabaseSyncActivity_ViewBinding(T target, View source) {
        // The base class binding runs first, so its views are bound before these two.
        super(target, source);
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'tvTitle'", TextView.class);
        target.pbProgress = Utils.findRequiredViewAsType(source, R.id.pbProgress, "field 'pbProgress'", ProgressBar.class);
    }
}
