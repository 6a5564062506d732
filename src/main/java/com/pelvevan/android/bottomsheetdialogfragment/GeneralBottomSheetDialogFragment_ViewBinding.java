/*
 * Connects GeneralBottomSheetDialogFragment's four view fields to views in the inflated layout. It
 * also routes clicks on the two buttons to onYesClick and onNoClick, passing the clicked view. The
 * constructor does every lookup and attaches both listeners. unbind reverses this: it nulls the
 * fields, detaches the listeners and drops the target, so a second call throws.
 */
package com.pelvevan.android.bottomsheetdialogfragment;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelvevan.android.R;
import com.pelvevan.android.customview.RobotoButton;
import com.pelvevan.android.customview.RobotoTextView;

public class GeneralBottomSheetDialogFragment_ViewBinding<T extends GeneralBottomSheetDialogFragment> implements Unbinder {
    protected T target;

    /**
     * Kept here as well as in target.btnYes so unbind can detach the listener after the fragment
     * field is cleared.
     */
    private View yesView;

    private View noView;

    public GeneralBottomSheetDialogFragment_ViewBinding(final T target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the id is missing or the view has the wrong type. The
        // quoted text names the field in that error.
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'tvTitle'", RobotoTextView.class);
        target.tvDescription = Utils.findRequiredViewAsType(source, R.id.tvDescription, "field 'tvDescription'", RobotoTextView.class);

        // Found once as a plain View so the same instance can be cast into the field and also
        // receive the click listener.
        View yesBtn = Utils.findRequiredView(source, R.id.btnYes, "field 'btnYes' and method 'onYesClick'");
        target.btnYes = Utils.castView(yesBtn, R.id.btnYes, "field 'btnYes'", RobotoButton.class);
        yesView = yesBtn;
        // Butter Knife's debouncing listener drops clicks that follow another click too quickly,
        // so a double tap calls onYesClick only once.
        yesBtn.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onYesClick(v);
            }
        });

        View noBtn = Utils.findRequiredView(source, R.id.btnNo, "field 'btnNo' and method 'onNoClick'");
        target.btnNo = Utils.castView(noBtn, R.id.btnNo, "field 'btnNo'", RobotoButton.class);
        noView = noBtn;
        noBtn.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onNoClick(v);
            }
        });
    }

    @Override
    public void unbind() {
        // A null target means unbind already ran. This guard makes a second call fail instead of
        // dereferencing the views that were already cleared.
        T target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        target.tvTitle = null;
        target.tvDescription = null;
        target.btnYes = null;
        target.btnNo = null;

        // Detaching the listeners stops the anonymous callbacks, which hold the fragment, from
        // calling it after unbinding.
        yesView.setOnClickListener(null);
        yesView = null;
        noView.setOnClickListener(null);
        noView = null;

        this.target = null;
    }
}
