/*
 * Connects ChooseGroupActivity's annotated fields to its layout. It finds the group list and the
 * bottom button, failing with the quoted field name if either view is missing, and routes button
 * clicks to onButtonClick.
 */
package com.pelvevan.android.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelvevan.android.R;
import com.pelvevan.android.base.BaseToolBarActivity_ViewBinding;
import com.pelvevan.android.customview.RobotoButton;

public class ChooseGroupActivity_ViewBinding<T extends ChooseGroupActivity> extends BaseToolBarActivity_ViewBinding<T> {
    private View groupsButtonView;

    public ChooseGroupActivity_ViewBinding(final T target, View source) {
        super(target, source);

        target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.rv_groups, "field 'mRecyclerView'", RecyclerView.class);
        View view = Utils.findRequiredView(source, R.id.btn_groups, "field 'mRobotoButton' and method 'onButtonClick'");
        target.mRobotoButton = Utils.castView(view, R.id.btn_groups, "field 'mRobotoButton'", RobotoButton.class);
        groupsButtonView = view;
        // A debouncing listener is used, so taps that arrive in quick succession call
        // onButtonClick only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View v) {
                target.onButtonClick();
            }
        });
    }
}
