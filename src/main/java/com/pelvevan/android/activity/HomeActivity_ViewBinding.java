/*
 * Binds HomeActivity's tab bar: after the base class binds its own views, finds the view with id
 * tl_home_main in the source and assigns it to mTabLayout, failing if it is missing or not a
 * TabLayout.
 */
package com.pelvevan.android.activity;

import android.support.design.widget.TabLayout;
import android.view.View;

import butterknife.internal.Utils;

import com.pelvevan.android.R;
import com.pelvevan.android.base.BaseToolBarActivity_ViewBinding;

public class HomeActivity_ViewBinding<T extends HomeActivity> extends BaseToolBarActivity_ViewBinding<T> {
  public HomeActivity_ViewBinding(T target, View source) {
    super(target, source);

    target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.tl_home_main, "field 'mTabLayout'", TabLayout.class);
  }
}
