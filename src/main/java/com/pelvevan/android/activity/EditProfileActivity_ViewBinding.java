/*
 * Wires EditProfileActivity's views from a root view after the parent binding has run. The profile
 * image, the name, job and company text fields, the phone, email and address containers and the
 * scroll view go into the activity's fields. The profile image and three add buttons get click
 * listeners that call the matching activity methods. Every id looked up is required, so a layout
 * that lacks any of them fails at bind time.
 */
package com.pelvevan.android.activity;

import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelvevan.android.R;
import com.pelvevan.android.base.BaseToolBarActivity_ViewBinding;
import com.pelvevan.android.customview.RobotoEditText;

public class EditProfileActivity_ViewBinding<T extends EditProfileActivity> extends BaseToolBarActivity_ViewBinding<T> {
    /**
     * These hold the views that received click listeners, one field for each handler.
     */
    private View viewUserImage;
    private View viewAddNewNumber;
    private View viewAddNewEmail;
    private View viewAddNewAddress;

    public EditProfileActivity_ViewBinding(final T target, View source) {
        super(target, source);

        View view;
        // The profile image is both stored in a field and made clickable, so one lookup serves
        // both; the description names that field and method in the error raised if the id is
        // missing.
        view = Utils.findRequiredView(source, R.id.iv_edit_profile, "field 'mAppCompatImageView' and method 'OnClickUserImage'");
        target.mAppCompatImageView = Utils.castView(view, R.id.iv_edit_profile, "field 'mAppCompatImageView'", AppCompatImageView.class);
        viewUserImage = view;
        // DebouncingOnClickListener ignores a click that arrives before it has re-enabled after
        // the previous one, so a quick double tap calls the handler only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.OnClickUserImage();
            }
        });
        // findRequiredViewAsType also checks the view's class, so each id must refer to a view of
        // the stated type.
        target.mRobotoEditTextFirstName = Utils.findRequiredViewAsType(source, R.id.et_edit_profile_first_name, "field 'mRobotoEditTextFirstName'", RobotoEditText.class);
        target.mRobotoEditTextLastName = Utils.findRequiredViewAsType(source, R.id.et_edit_profile_last_name, "field 'mRobotoEditTextLastName'", RobotoEditText.class);
        target.mRobotoEditTextJobTitle = Utils.findRequiredViewAsType(source, R.id.et_edit_profile_job_title, "field 'mRobotoEditTextJobTitle'", RobotoEditText.class);
        target.mRobotoEditTextCompany = Utils.findRequiredViewAsType(source, R.id.et_edit_profile_company, "field 'mRobotoEditTextCompany'", RobotoEditText.class);
        target.mLinearLayoutPhoneNumber = Utils.findRequiredViewAsType(source, R.id.ll_edit_profile_phone_number, "field 'mLinearLayoutPhoneNumber'", LinearLayout.class);
        target.mLinearLayoutEmail = Utils.findRequiredViewAsType(source, R.id.ll_edit_profile_email, "field 'mLinearLayoutEmail'", LinearLayout.class);
        target.mLinearLayoutAddress = Utils.findRequiredViewAsType(source, R.id.ll_edit_profile_address, "field 'mLinearLayoutAddress'", LinearLayout.class);
        target.mScrollView = Utils.findRequiredViewAsType(source, R.id.nsv_edit_profile, "field 'mScrollView'", ScrollView.class);
        // The add buttons are not stored on the activity; only their click handlers are bound.
        view = Utils.findRequiredView(source, R.id.btn_edit_profile_add_new_number, "method 'onAddNewNumberClick'");
        viewAddNewNumber = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onAddNewNumberClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_edit_profile_add_new_email, "method 'onAddNewEmailClick'");
        viewAddNewEmail = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onAddNewEmailClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_edit_profile_add_new_address, "method 'onAddNewAddressClick'");
        viewAddNewAddress = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onAddNewAddressClick();
            }
        });
    }
}
