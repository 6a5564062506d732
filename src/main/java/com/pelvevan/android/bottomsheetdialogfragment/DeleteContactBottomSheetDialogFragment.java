/*
 * Asks the user to confirm deleting a contact, showing a title and description and, on yes,
 * passing a data string and a user id onward. newInstance stores all four values in the arguments,
 * onCreate restores them, and onViewCreated fills the two text views. Yes goes to the
 * DeleteContactListener set through setListener or found on the host in onAttach, otherwise to a
 * HomeFragment target's deleteContact, and then dismisses; no only dismisses.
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

public class DeleteContactBottomSheetDialogFragment extends BaseBottomSheetFragment {

    private String mTitle;
    private String mDescription;
    /**
     * Forwarded as the first argument of onDeleteConfirmed and deleteContact, the position the
     * interface calls userName.
     */
    private String mData;
    private String mUserId;

    @BindView(R.id.tv_bottomsheet_dialog_fragment_confirm_title)
    RobotoTextView mRobotoTextViewTitle;

    @BindView(R.id.tv_bottomsheet_dialog_fragment_confirm_description)
    RobotoTextView mRobotoTextViewDescription;

    private DeleteContactListener mListener;

    public static DeleteContactBottomSheetDialogFragment newInstance(String title, String description, String data, String userId) {
        Bundle args = new Bundle();
        args.putString("Title", title);
        args.putString("Description", description);
        args.putString("Data", data);
        args.putString("UserId", userId);

        DeleteContactBottomSheetDialogFragment fragment = new DeleteContactBottomSheetDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof DeleteContactListener) {
            mListener = (DeleteContactListener) context;
        }
    }

    /**
     * Listener first, then the target fragment; a null target or one of another type means nothing
     * is called before dismissing.
     */
    @OnClick
    void onYesClick() {
        if (mListener == null) {
            Fragment targetFragment = getTargetFragment();
            if (targetFragment instanceof HomeFragment) {
                ((HomeFragment) targetFragment).deleteContact(mData, mUserId);
            }
        } else {
            mListener.onDeleteConfirmed(mData, mUserId);
        }
        dismiss();
    }

    @OnClick
    void onNoClick() {
        dismiss();
    }

    @Override
    protected int getLayoutId() {
        // Shares this layout with ConfirmBottomSheetDialogFragment, so the binder looks up the
        // same title, description and yes/no ids.
        return R.layout.bottomsheet_dialog_fragment_confirm;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (args != null) {
            mUserId = args.getString("UserId");
            mData = args.getString("Data");
            mTitle = args.getString("Title");
            mDescription = args.getString("Description");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRobotoTextViewTitle.setText(mTitle);
        mRobotoTextViewDescription.setText(mDescription);
    }

    /**
     * Whichever of setListener and onAttach runs last wins, and onAttach only overwrites when the
     * host implements DeleteContactListener.
     */
    public void setListener(DeleteContactListener listener) {
        this.mListener = listener;
    }

    public interface DeleteContactListener {
        void onDeleteConfirmed(String userName, String userId);
    }

}
