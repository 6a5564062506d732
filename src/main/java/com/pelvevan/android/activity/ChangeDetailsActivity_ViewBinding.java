/*
 * Fills ChangeDetailsActivity's layout, image, two text and button fields from the inflated
 * layout, and sends button taps to onUpdateClick through a debouncing listener. Each lookup is
 * required, so a missing id or a view of the wrong type fails with an error naming the field.
 */
package com.pelvevan.android.activity;

import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelvevan.android.R;
import com.pelvevan.android.base.BaseToolBarActivity_ViewBinding;
import com.pelvevan.android.customview.RobotoButton;
import com.pelvevan.android.customview.RobotoTextView;

public class ChangeDetailsActivity_ViewBinding<T extends ChangeDetailsActivity> extends BaseToolBarActivity_ViewBinding<T> {
    /**
     * Holds the update button that carries the click listener, alongside the activity's own
     * mRobotoButton field.
     */
    private View updateButtonView;

    public ChangeDetailsActivity_ViewBinding(final T target, View source) {
        super(target, source);

        View view;
        target.mLinearLayout = Utils.findRequiredViewAsType(source, R.id.ll_change_details, "field 'mLinearLayout'", LinearLayout.class);
        target.mAppCompatImageView = Utils.findRequiredViewAsType(source, R.id.iv_change_details, "field 'mAppCompatImageView'", AppCompatImageView.class);
        target.mRobotoTextViewFullName = Utils.findRequiredViewAsType(source, R.id.tv_change_details_full_name, "field 'mRobotoTextViewFullName'", RobotoTextView.class);
        target.mRobotoTextViewUsername = Utils.findRequiredViewAsType(source, R.id.tv_change_details_username, "field 'mRobotoTextViewUsername'", RobotoTextView.class);
        // The button is looked up once and then used for both the field cast and the click
        // listener.
        view = Utils.findRequiredView(source, R.id.btn_change_details, "field 'mRobotoButton' and method 'onUpdateClick'");
        target.mRobotoButton = Utils.castView(view, R.id.btn_change_details, "field 'mRobotoButton'", RobotoButton.class);
        updateButtonView = view;
        // DebouncingOnClickListener drops taps that come in quick succession, so onUpdateClick is
        // not called twice by a double tap.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onUpdateClick();
            }
        });
    }
}
