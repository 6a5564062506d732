/*
 * Holds the views of a list row with a profile image, name, label, and accept and delete icons,
 * and makes the row swipeable in both directions. The swipe layout gets rlLeftSide as the panel
 * revealed from the left edge and rlRightSide as the one revealed from the right. Each side also
 * has an action text and a plain view, all exposed by getters for the code that fills each row.
 * MyFriendRequestViewHolder_ViewBinding fills the fields, and the constructor then applies the
 * swipe setup.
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

public class MyFriendRequestViewHolder extends ItemHolder {

    @BindView(R.id.ll_list_item_friend_requests)
    LinearLayout mLinearLayout;
    @BindView(R.id.iv_list_item_friend_requests_profile_pic)
    AppCompatImageView mAppCompatImageView;
    @BindView(R.id.tv_list_item_friend_requests_name)
    RobotoTextView mRobotoTextViewName;
    @BindView(R.id.tv_list_item_friend_requests_label)
    RobotoTextView mRobotoTextViewLabel;
    @BindView(R.id.iv_list_item_friend_requests_accept)
    AppCompatImageView mAppCompatImageViewAccept;
    @BindView(R.id.iv_list_item_friend_requests_delete)
    AppCompatImageView mAppCompatImageViewDelete;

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

    public TextView getActionLeft() {
        return tvActionLeft;
    }
    @BindView(R.id.tvActionLeft)
    TextView tvActionLeft;

    public RelativeLayout getLeftSide() {
        return rlLeftSide;
    }

    public RelativeLayout getRightSide() {
        return rlRightSide;
    }

    @BindView(R.id.rlLeftSide)
    RelativeLayout rlLeftSide;

    @BindView(R.id.rlRightSide)
    RelativeLayout rlRightSide;

    public View getViewLeft() {
        return viewLeft;
    }

    public View getViewRight() {
        return viewRight;
    }

    @BindView(R.id.viewLeft)
    View viewLeft;

    @BindView(R.id.viewRight)
    View viewRight;

    public MyFriendRequestViewHolder(View itemView) {
        super(itemView);
        setupSwipeLayout(itemView);
    }

    /**
     * swipeLayout is looked up here from itemView, but both side panels are read from their
     * fields, so they must already be bound when super(itemView) returns. LayDown keeps each panel
     * underneath while the content slides aside.
     */
    private void setupSwipeLayout(View itemView) {
        swipeLayout=(SwipeLayout)itemView.findViewById(R.id.swipeLayout);
        swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        // Registering both edges lets the row open to either side: left shows rlLeftSide and right
        // shows rlRightSide.
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, rlLeftSide);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, rlRightSide);
        // With motion-event splitting off, a second finger cannot send touches to another child in
        // the middle of a swipe.
        swipeLayout.setMotionEventSplittingEnabled(false);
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

    public AppCompatImageView getmAppCompatImageViewAccept() {
        return mAppCompatImageViewAccept;
    }

    public AppCompatImageView getmAppCompatImageViewDelete() {
        return mAppCompatImageViewDelete;
    }
}
