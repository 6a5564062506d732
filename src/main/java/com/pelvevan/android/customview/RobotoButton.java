package com.pelvevan.android.customview;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * A Button drawn in Roboto Regular, loaded from the app's assets.
 */
public class RobotoButton extends AppCompatButton {

    /**
     * For buttons built in code (HomeBottomSheetDialogFragment).
     */
    public RobotoButton(Context context) {
        this(context, null);
    }

    public RobotoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf"));
    }
}
