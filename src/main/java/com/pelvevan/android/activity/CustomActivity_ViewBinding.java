/*
 * Wires CustomActivity's views from a root view after the parent binding has run: it looks up each
 * required id, stores the views in the activity's fields, and attaches click listeners that call
 * onClickSelectAll for the select-all row and onClick for the submit button.
 */
package com.pelvevan.android.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelvevan.android.R;
import com.pelvevan.android.base.BaseToolBarActivity_ViewBinding;
import com.pelvevan.android.customview.RobotoCheckBox;

public class CustomActivity_ViewBinding<T extends CustomActivity> extends BaseToolBarActivity_ViewBinding<T> {
    private View viewSelectAll;
    private View viewCustomButton;

    public CustomActivity_ViewBinding(final T target, View source) {
        super(target, source);

        View view;
        // findRequiredView fails with the given description if the id is absent from the layout;
        // the llSelectAll view serves as both a field and a click target, so one lookup covers
        // both.
        view = Utils.findRequiredView(source, R.id.llSelectAll, "field 'llSelectAll' and method 'onClickSelectAll'");
        target.llSelectAll = Utils.castView(view, R.id.llSelectAll, "field 'llSelectAll'", LinearLayout.class);
        viewSelectAll = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickSelectAll();
            }
        });
        target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.rv_custom, "field 'mRecyclerView'", RecyclerView.class);
        target.mRobotoCheckBox = Utils.findRequiredViewAsType(source, R.id.cb_custom, "field 'mRobotoCheckBox'", RobotoCheckBox.class);
        view = Utils.findRequiredView(source, R.id.btn_custom, "method 'onClick'");
        viewCustomButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick();
            }
        });
    }
}
