/*
 * Keeps one lazily created helper that builds and shows two-button alert dialogs, reached only
 * through getInstance since the constructor is private; the helper holds no other state.
 */
package com.pelvevan.android.util;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

public class AlertDialogHelper {

    private static AlertDialogHelper instance;

    private AlertDialogHelper() {
    }

    /**
     * Synchronized so that two threads making the first call at once cannot each create an
     * instance.
     */
    public static synchronized AlertDialogHelper getInstance() {
        if (instance == null) {
            instance = new AlertDialogHelper();
        }
        return instance;
    }

    /**
     * A two-button dialog with the given texts and click listeners.
     */
    public void showDialog(Context context, String title, String message,
                           String positiveTitle, DialogInterface.OnClickListener positiveListener,
                           String negativeTitle, DialogInterface.OnClickListener negativeListener) {
        // show() builds the dialog and displays it at once, so the context must be one that can
        // host a window.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveTitle, positiveListener)
                .setNegativeButton(negativeTitle, negativeListener)
                .show();
    }
}
