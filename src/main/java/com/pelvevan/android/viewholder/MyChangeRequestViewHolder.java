/*
 * Holds the views of one list row with a profile image, name, label and update icon, and makes the
 * row a swipe layout whose right edge reveals the rlRightSide panel.
 * MyChangeRequestViewHolder_ViewBinding fills the view fields from the row's layout, and getters
 * hand them out. The constructor then sets up the swipe behaviour once for each holder, so a
 * recycled row keeps the same drag setup.
 */
package com.pelvevan.android.viewholder;

import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.daimajia.swipe.SwipeLayout;
import com.pelvevan.android.R;
import com.pelvevan.android.base.ItemHolder;
import com.pelvevan.android.customview.RobotoTextView;

public class MyChangeRequestViewHolder extends ItemHolder {

    @BindView(R.id.ll_list_item_friend_requests)
    LinearLayout mLinearLayout;
    @BindView(R.id.iv_list_item_friend_requests_profile_pic)
    AppCompatImageView mAppCompatImageView;
    @BindView(R.id.tv_list_item_friend_requests_name)
    RobotoTextView mRobotoTextViewName;
    @BindView(R.id.tv_list_item_friend_requests_label)
    RobotoTextView mRobotoTextViewLabel;
    @BindView(R.id.iv_list_item_friend_requests_update)
    AppCompatImageView mAppCompatImageViewUpdate;

    public SwipeLayout getSwipeLayout() {
        return swipeLayout;
    }

    @BindView(R.id.swipeLayout)
    SwipeLayout swipeLayout;

    public TextView getActionRight() {
        return tvActionRight;
    }

    @BindView(R.id.tvActionRight)
    TextView tvActionRight;

    public RelativeLayout getRightSide() {
        return rlRightSide;
    }
    @BindView(R.id.rlRightSide)
    RelativeLayout rlRightSide;

    public View getViewRight() {
        return viewRight;
    }

    @BindView(R.id.viewRight)
    View viewRight;

    public MyChangeRequestViewHolder(View itemView) {
        super(itemView);
        setupSwipeLayout(itemView);
    }

    /**
     * swipeLayout is looked up here from itemView, but the right-edge panel is read from its
     * field, so rlRightSide must already be bound when super(itemView) returns. LayDown leaves the
     * panel lying underneath while the top content slides over it.
     */
    private void setupSwipeLayout(View itemView) {
        swipeLayout=(SwipeLayout)itemView.findViewById(R.id.swipeLayout);
        swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, rlRightSide);
        // Turning off motion-event splitting stops a multi-touch gesture from being split across
        // child views, so one drag controls the row.
        swipeLayout.setMotionEventSplittingEnabled(false);
    }

    public AppCompatImageView getmAppCompatImageViewUpdate() {
        return mAppCompatImageViewUpdate;
    }

    public LinearLayout getmLinearLayout() {
        return mLinearLayout;
    }

    public AppCompatImageView getmAppCompatImageView() {
        return mAppCompatImageView;
    }

    public RobotoTextView getmRobotoTextViewName() {
        return mRobotoTextViewName;
    }

    public RobotoTextView getmRobotoTextViewLabel() {
        return mRobotoTextViewLabel;
    }
}
