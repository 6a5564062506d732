/*
 * Binds a MyFriendRequestViewHolder to its row's views and later releases them. The constructor
 * resolves thirteen ids under the source view and assigns each result to a holder field, covering
 * both swipe panels, both action texts and both plain side views. unbind sets every one of those
 * fields back to null and then forgets the holder. The constructor must run first, and unbind may
 * run once.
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

public class MyFriendRequestViewHolder_ViewBinding<T extends MyFriendRequestViewHolder> implements Unbinder {
  protected T target;

  /**
   * Lookups run in the order written, and the first missing or mistyped id throws, which leaves
   * the later fields unassigned. The quoted string identifies the field in that error.
   */
  public MyFriendRequestViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    target.rlLeftSide = Utils.findRequiredViewAsType(source, R.id.rlLeftSide, "field 'rlLeftSide'", RelativeLayout.class);
    target.rlRightSide = Utils.findRequiredViewAsType(source, R.id.rlRightSide, "field 'rlRightSide'", RelativeLayout.class);
    target.tvActionLeft = Utils.findRequiredViewAsType(source, R.id.tvActionLeft, "field 'tvActionLeft'", TextView.class);
    target.tvActionRight = Utils.findRequiredViewAsType(source, R.id.tvActionRight, "field 'tvActionRight'", TextView.class);
    // viewLeft and viewRight only need to exist; since the field type is View, any widget is
    // accepted and no type check is made for them.
    target.viewLeft = Utils.findRequiredView(source, R.id.viewLeft, "field 'viewLeft'");
    target.viewRight = Utils.findRequiredView(source, R.id.viewRight, "field 'viewRight'");
    target.swipeLayout = Utils.findRequiredViewAsType(source, R.id.swipeLayout, "field 'swipeLayout'", SwipeLayout.class);
    target.mLinearLayout = Utils.findRequiredViewAsType(source, R.id.ll_list_item_friend_requests, "field 'mLinearLayout'", LinearLayout.class);
    target.mAppCompatImageView = Utils.findRequiredViewAsType(source, R.id.iv_list_item_friend_requests_profile_pic, "field 'mAppCompatImageView'", AppCompatImageView.class);
    target.mRobotoTextViewName = Utils.findRequiredViewAsType(source, R.id.tv_list_item_friend_requests_name, "field 'mRobotoTextViewName'", RobotoTextView.class);
    target.mRobotoTextViewLabel = Utils.findRequiredViewAsType(source, R.id.tv_list_item_friend_requests_label, "field 'mRobotoTextViewLabel'", RobotoTextView.class);
    target.mAppCompatImageViewAccept = Utils.findRequiredViewAsType(source, R.id.iv_list_item_friend_requests_accept, "field 'mAppCompatImageViewAccept'", AppCompatImageView.class);
    target.mAppCompatImageViewDelete = Utils.findRequiredViewAsType(source, R.id.iv_list_item_friend_requests_delete, "field 'mAppCompatImageViewDelete'", AppCompatImageView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind fails, because the first one clears the target at its end.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.rlLeftSide = null;
    target.rlRightSide = null;
    target.tvActionLeft = null;
    target.tvActionRight = null;
    target.viewLeft = null;
    target.viewRight = null;
    target.swipeLayout = null;
    target.mLinearLayout = null;
    target.mAppCompatImageView = null;
    target.mRobotoTextViewName = null;
    target.mRobotoTextViewLabel = null;
    target.mAppCompatImageViewAccept = null;
    target.mAppCompatImageViewDelete = null;

    // Once target is null, this binding holds no reference to the holder or its views.
    this.target = null;
  }
}
