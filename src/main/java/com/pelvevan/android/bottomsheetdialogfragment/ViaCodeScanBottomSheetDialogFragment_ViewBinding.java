/*
 * Binds no view fields. It only finds the camera, gallery and cancel buttons, attaches debouncing
 * listeners that call the fragment's three click methods, and keeps each view so unbind can detach
 * it. unbind checks that it has not already run, removes the three listeners and drops the target.
 */
package com.pelvevan.android.bottomsheetdialogfragment;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelvevan.android.R;

public class ViaCodeScanBottomSheetDialogFragment_ViewBinding<T extends ViaCodeScanBottomSheetDialogFragment> implements Unbinder {
    protected T target;

    private View cameraView;

    private View galleryView;

    private View cancelView;

    public ViaCodeScanBottomSheetDialogFragment_ViewBinding(final T target, View source) {
        this.target = target;

        // findRequiredView throws if the layout lacks the id, so each of the three buttons must
        // exist in the inflated layout.
        cameraView = Utils.findRequiredView(source, R.id.btn_bottomsheet_dialog_fragment_camera, "method 'onCameraClick'");
        // The debouncing listener drops a tap that follows another too closely, so one double tap
        // opens the camera once.
        cameraView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onCameraClick();
            }
        });

        galleryView = Utils.findRequiredView(source, R.id.btn_bottomsheet_dialog_fragment_gallery, "method 'onGalleryClick'");
        galleryView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onGalleryClick();
            }
        });

        cancelView = Utils.findRequiredView(source, R.id.Cancel, "method 'onCancelClick'");
        cancelView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onCancelClick();
            }
        });
    }

    @Override
    public void unbind() {
        // The local copy is used only for the already-unbound check, because there are no fragment
        // fields to clear.
        T target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }


        // Removing the listeners stops the buttons from calling the fragment through the callbacks
        // once the bindings are cleared.
        cameraView.setOnClickListener(null);
        cameraView = null;
        galleryView.setOnClickListener(null);
        galleryView = null;
        cancelView.setOnClickListener(null);
        cancelView = null;

        this.target = null;
    }
}
