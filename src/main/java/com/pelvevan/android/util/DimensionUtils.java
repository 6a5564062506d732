/*
 * Converts density-independent pixels to pixels for the screen's density.
 */
package com.pelvevan.android.util;

import android.content.Context;
import android.util.TypedValue;

public class DimensionUtils {

    private DimensionUtils() {
    }

    public static int dpToPx(Context context, int dp) {
        // The cast truncates, e.g. 5 dp at density 1.5 gives 7.5, then 7 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }
}
