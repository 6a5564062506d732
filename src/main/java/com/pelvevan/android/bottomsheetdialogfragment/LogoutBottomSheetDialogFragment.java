/*
 * Shows a confirmation sheet whose title and description come from newInstance through the
 * arguments bundle. The yes button asks the target fragment to reload its data, but only when that
 * fragment is a SettingsFragment. Both buttons dismiss the sheet. The caller must set a target
 * fragment, otherwise yes only dismisses.
 */
package com.pelvevan.android.bottomsheetdialogfragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import butterknife.BindView;
import butterknife.OnClick;

import com.pelvevan.android.R;
import com.pelvevan.android.base.BaseBottomSheetFragment;
import com.pelvevan.android.customview.RobotoTextView;
import com.pelvevan.android.fragment.SettingsFragment;

public class LogoutBottomSheetDialogFragment extends BaseBottomSheetFragment {
    @BindView(R.id.tv_bottomsheet_dialog_fragment_confirm_title)
    RobotoTextView mRobotoTextViewTitle;

    @BindView(R.id.tv_bottomsheet_dialog_fragment_confirm_description)
    RobotoTextView mRobotoTextViewDescription;

    private String title;

    private String description;

    /**
     * The keys here must match the ones read in onCreate. No button labels are passed; they come
     * from the layout.
     */
    public static LogoutBottomSheetDialogFragment newInstance(String title, String description) {
        Bundle args = new Bundle();
        args.putString("Title", title);
        args.putString("Description", description);

        LogoutBottomSheetDialogFragment fragment = new LogoutBottomSheetDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @OnClick(R.id.btn_bottomsheet_dialog_fragment_confirm_yes)
    void onYesClick() {
        // When the target fragment is null or of another type, the reload is skipped and the sheet
        // just dismisses.
        Fragment fragment = getTargetFragment();
        if (fragment instanceof SettingsFragment) {
            ((SettingsFragment) fragment).reloadData();
        }
        dismiss();
    }

    @OnClick(R.id.btn_bottomsheet_dialog_fragment_confirm_no)
    void onNoClick() {
        dismiss();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.bottomsheet_dialog_fragment_logout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, both strings stay null and are passed to setText in onViewCreated.
        Bundle bundle = getArguments();
        if (bundle != null) {
            title = bundle.getString("Title");
            description = bundle.getString("Description");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The bound text views must be set before this runs, because neither is null-checked.
        mRobotoTextViewTitle.setText(title);
        mRobotoTextViewDescription.setText(description);
    }


}
