/*
 * Clips its drawing to the largest circle centred in the view, and rebuilds that circle whenever
 * the size changes.
 */
package com.pelvevan.android.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * An ImageView that shows its image clipped to a circle (avatars).
 */
public class ImageViewRounded extends AppCompatImageView {

    private final Path mClipPath = new Path();

    public ImageViewRounded(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Without the reset, each resize would add another circle to the path.
        mClipPath.reset();
        // The radius is half the shorter side: a 200 by 120 view gets radius 60, centred at (100,
        // 60).
        mClipPath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The clip is set before super draws, so the image is cut to the circle.
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
    }
}
