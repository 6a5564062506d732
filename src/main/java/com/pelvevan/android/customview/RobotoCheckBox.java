package com.pelvevan.android.customview;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

/**
 * A CheckBox drawn in Roboto Regular, loaded from the app's assets.
 */
public class RobotoCheckBox extends AppCompatCheckBox {

    public RobotoCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf"));
    }
}
