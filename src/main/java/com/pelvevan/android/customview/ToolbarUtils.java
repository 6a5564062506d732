package com.pelvevan.android.customview;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

/**
 * Sets up the host's toolbar for the fragment being shown.
 */
public class ToolbarUtils {

    /**
     * Shows title in the activity's toolbar. A non-null navigationListener replaces what the
     * toolbar's navigation (up) button does; null keeps the activity's own up handling.
     */
    public static void setupToolbar(FragmentActivity activity, Toolbar toolbar, View.OnClickListener navigationListener, String title) {
        activity.setTitle(title);
        if (navigationListener != null) {
            toolbar.setNavigationOnClickListener(navigationListener);
        }
    }
}
