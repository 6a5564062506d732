package com.pelvevan.android.util;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;

public class ViewAnimations {

    private static final int SLIDE_DISTANCE_DP = 24;

    private ViewAnimations() {
    }

    /**
     * Fades the view in while it slides up into place, starting after delayMs.
     */
    public static void animateFadeSlideIn(Context context, View view, int delayMs) {
        view.setAlpha(0f);
        view.setTranslationY(DimensionUtils.dpToPx(context, SLIDE_DISTANCE_DP));
        view.animate()
                .alpha(1f)
                .translationY(0f)
                .setStartDelay(delayMs)
                .setDuration(300)
                .start();
    }

    /**
     * Shakes the view from side to side for the given time, as a sign of wrong input.
     */
    public static void animateShakeHorizontal(View view, long duration) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationX",
                0, 25, -25, 25, -25, 15, -15, 6, -6, 0);
        animator.setDuration(duration);
        animator.start();
    }
}
