/*
 * Connects a MyChangeRequestViewHolder to the views of its row. The constructor looks up each id
 * under the source view and writes the result into the holder's package-visible fields, and unbind
 * clears those same fields. The constructor must run first and unbind only once, because unbind
 * drops its reference to the holder and a second call fails. The id and field pairs here must
 * match the @BindView annotations in the holder.
 */
package com.pelvevan.android.viewholder;

import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.daimajia.swipe.SwipeLayout;
import com.pelvevan.android.R;
import com.pelvevan.android.customview.RobotoTextView;

public class MyChangeRequestViewHolder_ViewBinding<T extends MyChangeRequestViewHolder> implements Unbinder {
  protected T target;

  /**
   * Each lookup throws if the id is absent under source or its view has a different type, and the
   * quoted string names the field in that error. viewRight is taken as a plain View, so its type
   * is not checked.
   */
  public MyChangeRequestViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    target.rlRightSide = Utils.findRequiredViewAsType(source, R.id.rlRightSide, "field 'rlRightSide'", RelativeLayout.class);
    target.tvActionRight = Utils.findRequiredViewAsType(source, R.id.tvActionRight, "field 'tvActionRight'", TextView.class);
    target.viewRight = Utils.findRequiredView(source, R.id.viewRight, "field 'viewRight'");
    target.swipeLayout = Utils.findRequiredViewAsType(source, R.id.swipeLayout, "field 'swipeLayout'", SwipeLayout.class);
    target.mLinearLayout = Utils.findRequiredViewAsType(source, R.id.ll_list_item_friend_requests, "field 'mLinearLayout'", LinearLayout.class);
    target.mAppCompatImageView = Utils.findRequiredViewAsType(source, R.id.iv_list_item_friend_requests_profile_pic, "field 'mAppCompatImageView'", AppCompatImageView.class);
    target.mRobotoTextViewName = Utils.findRequiredViewAsType(source, R.id.tv_list_item_friend_requests_name, "field 'mRobotoTextViewName'", RobotoTextView.class);
    target.mRobotoTextViewLabel = Utils.findRequiredViewAsType(source, R.id.tv_list_item_friend_requests_label, "field 'mRobotoTextViewLabel'", RobotoTextView.class);
    target.mAppCompatImageViewUpdate = Utils.findRequiredViewAsType(source, R.id.iv_list_item_friend_requests_update, "field 'mAppCompatImageViewUpdate'", AppCompatImageView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A null target means unbind has already run, so a repeated call fails at once instead of
    // quietly doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.rlRightSide = null;
    target.tvActionRight = null;
    target.viewRight = null;
    target.swipeLayout = null;
    target.mLinearLayout = null;
    target.mAppCompatImageView = null;
    target.mRobotoTextViewName = null;
    target.mRobotoTextViewLabel = null;
    target.mAppCompatImageViewUpdate = null;

    // Clearing the target releases the holder and marks this binding as used up.
    this.target = null;
  }
}
