/*
 * A RecyclerView that draws a scroll thumb at its right edge after the list itself, and lets a
 * touch starting near that edge take over scrolling. onInterceptTouchEvent sets mDragging on such
 * a down. onTouchEvent then maps each touch height to an adapter position, jumps the list there
 * and redraws, and draw reads mDragging and mTouchY to add the section bubble. The drag ends on up
 * or cancel. The layout manager must be a LinearLayoutManager, as onTouchEvent casts to it.
 */
package com.pelvevan.android.customview.fastscroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.pelvevan.android.R;

/**
 * A RecyclerView with a fast-scroll thumb on its right edge. Dragging the thumb jumps the list to
 * the matching row and, when the adapter is a SectionedAdapter, shows that row's section name in
 * a bubble beside the thumb.
 */
public class FastScrollRecyclerView extends RecyclerView {

    private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Sizes are pixels converted from dp once: with density 2 the thumb is 16 by 96 px and the
     * bubble radius 64 px.
     */
    private final int mThumbWidth;
    private final int mThumbHeight;
    private final int mBubbleRadius;
    /**
     * True from an intercepted down near the edge until up or cancel; while it is true, this view
     * handles touches instead of RecyclerView.
     */
    private boolean mDragging;
    private float mTouchY;

    public FastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mThumbWidth = (int) (8 * density);
        mThumbHeight = (int) (48 * density);
        mBubbleRadius = (int) (32 * density);
        mThumbPaint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(28 * density);
    }

    /**
     * The thumb shows only when there are rows and the content is taller than the visible area, so
     * range in draw is never zero.
     */
    private boolean canFastScroll() {
        return getAdapter() != null && getAdapter().getItemCount() > 0
                && computeVerticalScrollRange() > computeVerticalScrollExtent();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (!canFastScroll()) {
            return;
        }
        int range = computeVerticalScrollRange() - computeVerticalScrollExtent();
        // Thumb top runs from 0 to getHeight() minus mThumbHeight as the offset goes from 0 to
        // range; height 1000, thumb 96 and offset 250 of range 1000 give 904 * 0.25 = 226.
        float thumbTop = (getHeight() - mThumbHeight) * computeVerticalScrollOffset() / (float) range;
        canvas.drawRect(getWidth() - mThumbWidth, thumbTop, getWidth(), thumbTop + mThumbHeight, mThumbPaint);

        if (mDragging && getAdapter() instanceof SectionedAdapter) {
            String section = ((SectionedAdapter) getAdapter()).getSectionName(positionAt(mTouchY));
            if (section.length() > 0) {
                // The bubble centre sits two radii left of the thumb, and cy is clamped so the
                // whole circle stays inside the view.
                float cx = getWidth() - mThumbWidth - mBubbleRadius * 2;
                float cy = Math.max(mBubbleRadius, Math.min(getHeight() - mBubbleRadius, mTouchY));
                canvas.drawCircle(cx, cy, mBubbleRadius, mThumbPaint);
                // Shifting by half of descent plus ascent centres the text vertically on cy.
                canvas.drawText(section, cx, cy - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
            }
        }
    }

    private int positionAt(float y) {
        // y is clamped to 0..1 of the height; y 500 in a 1000 px view with 101 items gives 0.5 *
        // 100 = position 50.
        float fraction = Math.max(0f, Math.min(1f, y / getHeight()));
        return (int) (fraction * (getAdapter().getItemCount() - 1));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // The touch zone is three thumb widths wide, and only a down can start a drag.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN
                && e.getX() >= getWidth() - mThumbWidth * 3 && canFastScroll()) {
            mDragging = true;
            // Returning true takes the gesture from the children, so the events that follow reach
            // onTouchEvent.
            return true;
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!mDragging) {
            return super.onTouchEvent(e);
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                mTouchY = e.getY();
                ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(positionAt(mTouchY), 0);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }
        // Redraws so the thumb and bubble follow the finger, and the bubble goes once the drag
        // ends.
        invalidate();
        return true;
    }

    /**
     * Implemented by adapters that name the section (e.g. the first letter) of each row.
     */
    public interface SectionedAdapter {
        @NonNull
        String getSectionName(int position);
    }
}
