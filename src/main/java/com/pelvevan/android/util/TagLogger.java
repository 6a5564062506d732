package com.pelvevan.android.util;

import android.util.Log;

/**
 * Writes to logcat under the simple name of the class it was made for.
 */
public class TagLogger {

    private final String tag;

    public TagLogger(Class c) {
        this.tag = c.getSimpleName();
    }

    public void debug(String message) {
        Log.d(tag, message);
    }

    public void info(String message) {
        Log.i(tag, message);
    }
}
