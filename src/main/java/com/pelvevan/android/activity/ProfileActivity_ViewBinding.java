/*
 * Binds ProfileActivity's name and job text views, avatar image and detail container to its
 * fields, after the base binding sets its own. findRequiredViewAsType throws when an id is missing
 * or has the wrong type, and the quoted field name goes into that error message.
 */
package com.pelvevan.android.activity;

import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.internal.Utils;

import com.pelvevan.android.R;
import com.pelvevan.android.base.BaseToolBarActivity_ViewBinding;
import com.pelvevan.android.customview.RobotoTextView;

public class ProfileActivity_ViewBinding<T extends ProfileActivity> extends BaseToolBarActivity_ViewBinding<T> {

	public ProfileActivity_ViewBinding(T target, View source) {
		super(target, source);

		target.mRobotoTextViewFullName = Utils.findRequiredViewAsType(source, R.id.tv_profile_full_name, "field 'mRobotoTextViewFullName'", RobotoTextView.class);
		target.mRobotoTextViewCompanyJobTitle = Utils.findRequiredViewAsType(source, R.id.tv_search_user_company_job_title, "field 'mRobotoTextViewCompanyJobTitle'", RobotoTextView.class);
		target.mAppCompatImageView = Utils.findRequiredViewAsType(source, R.id.iv_profile, "field 'mAppCompatImageView'", AppCompatImageView.class);
		target.mLinearLayout = Utils.findRequiredViewAsType(source, R.id.ll_profile_details, "field 'mLinearLayout'", LinearLayout.class);
	}
}
