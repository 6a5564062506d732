/*
 * Holds the views of one group row built on a SwipeLayout, including an edit and a delete action
 * in a right-side panel, and exposes them through getters. The constructor configures the swipe so
 * that dragging from the right edge uncovers that panel. The package-private @BindView fields are
 * assigned by GroupsViewHolder_ViewBinding.
 */
package com.pelvevan.android.viewholder;

import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.BindView;

import com.daimajia.swipe.SwipeLayout;
import com.pelvevan.android.R;
import com.pelvevan.android.base.ItemHolder;
import com.pelvevan.android.customview.RobotoTextView;

public class GroupsViewHolder extends ItemHolder {

    @BindView(R.id.swipeLayout)
    SwipeLayout swipeLayout;

    @BindView(R.id.ll_list_item_groups)
    LinearLayout mLinearLayout;

    @BindView(R.id.tv_list_item_groups)
    RobotoTextView mRobotoTextViewGroupName;

    @BindView(R.id.iv_list_item_groups)
    AppCompatImageView mAppCompatImageView;

    @BindView(R.id.llRightSide)
    LinearLayout llRightSide;

    @BindView(R.id.ivActionEdit)
    AppCompatImageView ivActionEdit;

    @BindView(R.id.ivActionDelete)
    AppCompatImageView ivActionDelete;

    @BindView(R.id.viewRight)
    View viewRight;

    public GroupsViewHolder(View itemView) {
        super(itemView);
        setupSwipeLayout(itemView);
    }

    /**
     * Looks the SwipeLayout up directly from the row view, so this step does not depend on the
     * bound field. llRightSide, however, is read from the field, so whatever fills it must have
     * run before this method.
     */
    private void setupSwipeLayout(View itemView) {
        swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipeLayout);
        // In LayDown mode the side panel lies beneath and is uncovered as the surface slides over
        // it.
        swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        // Registers llRightSide as the panel revealed by a drag from the right edge.
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, llRightSide);
        // Turning off motion-event splitting keeps one touch sequence from being divided among
        // several children of the layout.
        swipeLayout.setMotionEventSplittingEnabled(false);
    }

    public LinearLayout getmLinearLayout() {
        return mLinearLayout;
    }

    public RobotoTextView getmRobotoTextViewGroupName() {
        return mRobotoTextViewGroupName;
    }

    public AppCompatImageView getmAppCompatImageView() {
        return mAppCompatImageView;
    }

    public LinearLayout getRightSide() {
        return llRightSide;
    }

    public AppCompatImageView getActionEdit() {
        return ivActionEdit;
    }

    public AppCompatImageView getActionDelete() {
        return ivActionDelete;
    }

    public View getViewRight() {
        return viewRight;
    }

    public SwipeLayout getSwipeLayout() {
        return swipeLayout;
    }
}
