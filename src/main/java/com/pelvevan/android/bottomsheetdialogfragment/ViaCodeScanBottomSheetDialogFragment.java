/*
 * Offers three choices in a sheet. Camera and gallery call scanQrCode or onPickImageClick on the
 * target fragment, but only when it is a ViaFragment. Cancel does nothing else. Every choice
 * dismisses the sheet afterwards.
 */
package com.pelvevan.android.bottomsheetdialogfragment;

import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatDialogFragment;

import butterknife.OnClick;

import com.pelvevan.android.R;
import com.pelvevan.android.base.BaseBottomSheetFragment;
import com.pelvevan.android.fragment.ViaFragment;

public class ViaCodeScanBottomSheetDialogFragment extends BaseBottomSheetFragment {

    /**
     * The declared return type is AppCompatDialogFragment, so callers get that wider type and must
     * cast to reach this class's members.
     */
    public static AppCompatDialogFragment newInstance() {
        return new ViaCodeScanBottomSheetDialogFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.bottomsheet_dialog_fragment_via_code_scan;
    }

    @OnClick(R.id.btn_bottomsheet_dialog_fragment_camera)
    void onCameraClick() {
        // With no target fragment, or a target that is not a ViaFragment, the tap only closes the
        // sheet.
        Fragment fragment = getTargetFragment();
        if (fragment instanceof ViaFragment) {
            ((ViaFragment) fragment).scanQrCode();
        }
        dismiss();
    }

    @OnClick(R.id.btn_bottomsheet_dialog_fragment_gallery)
    void onGalleryClick() {
        Fragment fragment = getTargetFragment();
        if (fragment instanceof ViaFragment) {
            ((ViaFragment) fragment).onPickImageClick();
        }
        dismiss();
    }

    @OnClick(R.id.Cancel)
    void onCancelClick() {
        dismiss();
    }



}
