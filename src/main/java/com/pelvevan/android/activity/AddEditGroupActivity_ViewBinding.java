/*
 * Connects AddEditGroupActivity's four view fields to views found in the inflated layout, and
 * sends image taps to onProfileImageClick. Each lookup is required, so a missing id or wrong view
 * type fails with an error naming the field.
 */
package com.pelvevan.android.activity;

import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelvevan.android.R;
import com.pelvevan.android.base.BaseToolBarActivity_ViewBinding;
import com.pelvevan.android.customview.RobotoCheckBox;
import com.pelvevan.android.customview.RobotoEditText;

public class AddEditGroupActivity_ViewBinding<T extends AddEditGroupActivity> extends BaseToolBarActivity_ViewBinding<T> {
    /**
     * Holds the image view that carries the click listener, alongside the activity's own field.
     */
    private View profileImageView;

    public AddEditGroupActivity_ViewBinding(final T target, View source) {
        super(target, source);

        View view;
        view = Utils.findRequiredView(source, R.id.iv_add_edit_group, "field 'mAppCompatImageView' and method 'onProfileImageClick'");
        target.mAppCompatImageView = Utils.castView(view, R.id.iv_add_edit_group, "field 'mAppCompatImageView'", AppCompatImageView.class);
        profileImageView = view;
        // DebouncingOnClickListener drops repeated taps that come in quick succession, so a double
        // tap cannot open two permission or source dialogs.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onProfileImageClick();
            }
        });
        target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.rv_add_edit_group, "field 'mRecyclerView'", RecyclerView.class);
        target.mRobotoCheckBox = Utils.findRequiredViewAsType(source, R.id.cb_add_edit_group, "field 'mRobotoCheckBox'", RobotoCheckBox.class);
        target.mRobotoEditText = Utils.findRequiredViewAsType(source, R.id.et_add_edit_group, "field 'mRobotoEditText'", RobotoEditText.class);
    }
}
