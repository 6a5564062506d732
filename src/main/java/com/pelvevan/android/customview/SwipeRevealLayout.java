package com.pelvevan.android.customview;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A row whose main view can be dragged to the left to reveal the view behind it. It holds two
 * children: the first is the secondary view (laid at the right edge, e.g. with
 * layout_gravity="end"), the second is the main view drawn over it. Released past half of the
 * secondary view's width, the main view settles open; otherwise it settles closed.
 */
public class SwipeRevealLayout extends FrameLayout {

    private final ViewDragHelper mDragHelper;
    private View mSecondaryView;
    private View mMainView;
    /**
     * The main view's current shift from its laid-out place (0 closed, minus the secondary width
     * open), re-applied after every layout pass.
     */
    private int mMainOffset;

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDragHelper = ViewDragHelper.create(this, 1.0f, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                return child == mMainView;
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                return mSecondaryView.getWidth();
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                return Math.max(getPaddingLeft() - mSecondaryView.getWidth(), Math.min(getPaddingLeft(), left));
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                mMainOffset = left - getPaddingLeft();
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                boolean open = mMainOffset < -mSecondaryView.getWidth() / 2;
                mDragHelper.settleCapturedViewAt(getPaddingLeft() - (open ? mSecondaryView.getWidth() : 0), releasedChild.getTop());
                ViewCompat.postInvalidateOnAnimation(SwipeRevealLayout.this);
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mSecondaryView = getChildAt(0);
        mMainView = getChildAt(1);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        mMainView.offsetLeftAndRight(mMainOffset);
    }

    /**
     * Slides the main view back over the secondary view, animated or at once.
     */
    public void close(boolean animation) {
        if (animation) {
            if (mDragHelper.smoothSlideViewTo(mMainView, getPaddingLeft(), mMainView.getTop())) {
                ViewCompat.postInvalidateOnAnimation(this);
            }
        } else {
            mDragHelper.abort();
            mMainView.offsetLeftAndRight(-mMainOffset);
            mMainOffset = 0;
        }
    }

    @Override
    public void computeScroll() {
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mDragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mDragHelper.processTouchEvent(event);
        return true;
    }
}
