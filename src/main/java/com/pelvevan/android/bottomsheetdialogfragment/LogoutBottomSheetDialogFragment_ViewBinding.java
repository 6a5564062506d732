/*
 * Binds LogoutBottomSheetDialogFragment's two text views and routes its yes and no buttons to
 * onYesClick and onNoClick. The click methods take no arguments, so the clicked view is not passed
 * on. The buttons have no fields in the fragment, so this class holds them itself, which lets
 * unbind detach their listeners. unbind clears the text fields, the listeners and the target, and
 * a second call throws.
 */
package com.pelvevan.android.bottomsheetdialogfragment;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelvevan.android.R;
import com.pelvevan.android.customview.RobotoTextView;

public class LogoutBottomSheetDialogFragment_ViewBinding<T extends LogoutBottomSheetDialogFragment> implements Unbinder {
    protected T target;
    private View yesView;

    private View noView;

    public LogoutBottomSheetDialogFragment_ViewBinding(final T target, View source) {
        this.target = target;

        // Both lookups throw if a view is missing or has the wrong type. The quoted text names the
        // field in the error.
        target.mRobotoTextViewTitle = Utils.findRequiredViewAsType(source, R.id.tv_bottomsheet_dialog_fragment_confirm_title, "field 'mRobotoTextViewTitle'", RobotoTextView.class);
        target.mRobotoTextViewDescription = Utils.findRequiredViewAsType(source, R.id.tv_bottomsheet_dialog_fragment_confirm_description, "field 'mRobotoTextViewDescription'", RobotoTextView.class);

        // Looked up as a plain View because no fragment field receives it. It is stored only so
        // unbind can detach the listener.
        yesView = Utils.findRequiredView(source, R.id.btn_bottomsheet_dialog_fragment_confirm_yes, "method 'onYesClick'");
        // The debouncing listener ignores taps that come too quickly after another, so onYesClick
        // is not run twice for one double tap.
        yesView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onYesClick();
            }
        });

        noView = Utils.findRequiredView(source, R.id.btn_bottomsheet_dialog_fragment_confirm_no, "method 'onNoClick'");
        noView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onNoClick();
            }
        });
    }

    @Override
    public void unbind() {
        // A null target means unbind already ran. Throwing here avoids calling setOnClickListener
        // on views that were already cleared.
        T target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        target.mRobotoTextViewTitle = null;
        target.mRobotoTextViewDescription = null;

        // Detaching the listeners cuts the references from the buttons back to the fragment
        // through the anonymous callbacks.
        yesView.setOnClickListener(null);
        yesView = null;
        noView.setOnClickListener(null);
        noView = null;

        this.target = null;
    }
}
