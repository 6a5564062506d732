/*
 * Binds SearchUserDetailsActivity's tab bar, shadow view, avatar, three text lines and detail
 * container to its fields, after the base binding. The avatar view is found once, cast into its
 * field and also kept in userImageView. A debouncing listener on it forwards taps to
 * OnClickUserImage.
 */
package com.pelvevan.android.activity;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelvevan.android.R;
import com.pelvevan.android.base.BaseToolBarActivity_ViewBinding;
import com.pelvevan.android.customview.RobotoTextView;

public class SearchUserDetailsActivity_ViewBinding<T extends SearchUserDetailsActivity> extends BaseToolBarActivity_ViewBinding<T> {

	private View userImageView;

	public SearchUserDetailsActivity_ViewBinding(final T target, View source) {
		super(target, source);

		target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.tl_search_user_details, "field 'mTabLayout'", TabLayout.class);
		target.viewShadow = Utils.findRequiredView(source, R.id.viewShadow, "field 'viewShadow'");

		// The description names both the field and the method, since this one view serves both.
		View imageView = Utils.findRequiredView(source, R.id.iv_search_user_details, "field 'mAppCompatImageView' and method 'OnClickUserImage'");
		target.mAppCompatImageView = Utils.castView(imageView, R.id.iv_search_user_details, "field 'mAppCompatImageView'", AppCompatImageView.class);
		userImageView = imageView;
		// DebouncingOnClickListener drops taps that follow one another too closely. target is
		// final so the listener can call it.
		userImageView.setOnClickListener(new DebouncingOnClickListener() {

			@Override
			public void doClick(View view) {
				target.OnClickUserImage();
			}
		});

		target.mRobotoTextViewFullName = Utils.findRequiredViewAsType(source, R.id.tv_search_user_details_full_name, "field 'mRobotoTextViewFullName'", RobotoTextView.class);
		target.mRobotoTextViewUsername = Utils.findRequiredViewAsType(source, R.id.tv_search_user_details_username, "field 'mRobotoTextViewUsername'", RobotoTextView.class);
		target.mRobotoTextViewCompanyJobTitle = Utils.findRequiredViewAsType(source, R.id.tv_search_user_company_job_title, "field 'mRobotoTextViewCompanyJobTitle'", RobotoTextView.class);

		target.mLinearLayout = Utils.findRequiredViewAsType(source, R.id.ll_search_user_details, "field 'mLinearLayout'", LinearLayout.class);
	}
}
