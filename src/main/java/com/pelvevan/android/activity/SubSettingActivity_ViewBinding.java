/*
 * Binds SubSettingActivity's two row views and wires their clicks to onFirstClick and
 * onSecondClick. The superclass constructor runs first. Each row is then found by id, cast to
 * RobotoTextView, stored in the activity's field, kept here as a plain View, and given its own
 * click listener.
 */
package com.pelvevan.android.activity;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelvevan.android.R;
import com.pelvevan.android.base.BaseToolBarActivity_ViewBinding;
import com.pelvevan.android.customview.RobotoTextView;

public class SubSettingActivity_ViewBinding<T extends SubSettingActivity> extends BaseToolBarActivity_ViewBinding<T> {
  private View viewFirst;
  private View viewSecond;

  public SubSettingActivity_ViewBinding(final T target, View source) {
    super(target, source);

    View view;
    // findRequiredView throws with this description if the layout lacks the id, so
    // activity_sub_setting must contain both row ids.
    view = Utils.findRequiredView(source, R.id.tv_sub_setting_first, "field 'mRobotoTextViewFirst' and method 'onFirstClick'");
    target.mRobotoTextViewFirst = Utils.castView(view, R.id.tv_sub_setting_first, "field 'mRobotoTextViewFirst'", RobotoTextView.class);
    viewFirst = view;
    // DebouncingOnClickListener ignores clicks that come too close together, so a quick double tap
    // does not start two backups or open two pages.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFirstClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_sub_setting_second, "field 'mRobotoTextViewSecond' and method 'onSecondClick'");
    target.mRobotoTextViewSecond = Utils.castView(view, R.id.tv_sub_setting_second, "field 'mRobotoTextViewSecond'", RobotoTextView.class);
    viewSecond = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSecondClick();
      }
    });
  }
}
