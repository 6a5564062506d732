/*
 * Shows a yes/no confirmation bottom sheet with a title and description and, on yes, passes a data
 * string onward. Values set in newInstance are read back from the arguments in onCreate and the
 * two texts are shown in onViewCreated. Yes goes to the hosting context when it implements
 * ConfirmListener; otherwise it falls back to the target fragment and, if that is a HomeFragment,
 * calls its declineFriendRequest with the data. Both buttons dismiss the sheet afterwards.
 */
package com.pelvevan.android.bottomsheetdialogfragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import butterknife.BindView;
import butterknife.OnClick;

import com.pelvevan.android.R;
import com.pelvevan.android.base.BaseBottomSheetFragment;
import com.pelvevan.android.customview.RobotoTextView;
import com.pelvevan.android.fragment.HomeFragment;

public class ConfirmBottomSheetDialogFragment extends BaseBottomSheetFragment {

    private String mTitle;
    private String mDescription;
    private String mData;

    @BindView(R.id.tv_bottomsheet_dialog_fragment_confirm_title)
    RobotoTextView mRobotoTextViewTitle;

    @BindView(R.id.tv_bottomsheet_dialog_fragment_confirm_description)
    RobotoTextView mRobotoTextViewDescription;

    private ConfirmListener mListener;

    public static ConfirmBottomSheetDialogFragment newInstance(String title, String description, String data) {
        Bundle args = new Bundle();
        args.putString("Title", title);
        args.putString("Description", description);
        args.putString("Data", data);

        ConfirmBottomSheetDialogFragment fragment = new ConfirmBottomSheetDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ConfirmListener) {
            mListener = (ConfirmListener) context;
        }
    }

    /**
     * The host listener takes precedence; the target fragment is consulted only when onAttach
     * found no listener, and with neither, yes just dismisses.
     */
    @OnClick
    void onYesClick() {
        if (mListener == null) {
            // getTargetFragment is null unless the caller set one, and instanceof is false for
            // null, so no call is made in that case.
            Fragment targetFragment = getTargetFragment();
            if (targetFragment instanceof HomeFragment) {
                ((HomeFragment) targetFragment).declineFriendRequest(mData);
            }
        } else {
            mListener.onConfirmed(mData);
        }
        dismiss();
    }

    /**
     * No sends nothing to any listener or target; it only closes the sheet.
     */
    @OnClick
    void onNoClick() {
        dismiss();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.bottomsheet_dialog_fragment_confirm;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (args != null) {
            mData = args.getString("Data");
            mTitle = args.getString("Title");
            mDescription = args.getString("Description");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both text views are bound before this runs; a missing argument leaves the field null and
        // the view empty.
        mRobotoTextViewTitle.setText(mTitle);
        mRobotoTextViewDescription.setText(mDescription);
    }

    public interface ConfirmListener {
        void onConfirmed(String data);
    }
}
