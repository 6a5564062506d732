package com.pelvevan.android.customview;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

/**
 * A switch drawn in Roboto Regular, loaded from the app's assets.
 */
public class RobotoSwitch extends SwitchCompat {

    public RobotoSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf"));
    }
}
