/*
 * Offers a bottom sheet with a delete-request action, a remove-contact action and a cancel button,
 * all for one user given by id and name. newInstance stores both values in the arguments and
 * onCreate restores them. Each action goes to the host's DeleteListener when the host implements
 * it, otherwise to a HomeFragment target (unfriend or showRemoveContactDialog), and then
 * dismisses; cancel only dismisses. The fragment sets no view text, so it has no onViewCreated.
 */
package com.pelvevan.android.bottomsheetdialogfragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import butterknife.OnClick;

import com.pelvevan.android.R;
import com.pelvevan.android.base.BaseBottomSheetFragment;
import com.pelvevan.android.fragment.HomeFragment;

public class DeleteBottomSheetDialogFragment extends BaseBottomSheetFragment {

    private String mUserId;
    private String mUsername;

    private DeleteListener mListener;

    public static DeleteBottomSheetDialogFragment newInstance(final String userId, final String username) {
        Bundle args = new Bundle();
        args.putString("UserId", userId);
        args.putString("Username", username);

        DeleteBottomSheetDialogFragment fragment = new DeleteBottomSheetDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof DeleteListener) {
            mListener = (DeleteListener) context;
        }
    }

    /**
     * Host listener first, HomeFragment target second, nothing otherwise; the sheet is dismissed
     * in every case, with the name passed before the id.
     */
    @OnClick
    void onDeleteRequestClick() {
        if (mListener == null) {
            Fragment targetFragment = getTargetFragment();
            if (targetFragment instanceof HomeFragment) {
                ((HomeFragment) targetFragment).unfriend(mUsername, mUserId);
            }
        } else {
            mListener.onDeleteRequested(mUsername, mUserId);
        }
        dismiss();
    }

    /**
     * Same routing as the delete-request handler, but calls onRemoveContactRequested or
     * showRemoveContactDialog instead.
     */
    @OnClick
    void onRemoveContactClick() {
        if (mListener == null) {
            Fragment targetFragment = getTargetFragment();
            if (targetFragment instanceof HomeFragment) {
                ((HomeFragment) targetFragment).showRemoveContactDialog(mUsername, mUserId);
            }
        } else {
            mListener.onRemoveContactRequested(mUsername, mUserId);
        }
        dismiss();

    }

    /**
     * Wired by the binder to the Cancel view; it only dismisses and calls no listener.
     */
    @OnClick
    void onOption2Click() {
        dismiss();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.bottomsheet_dialog_fragment_delete;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing arguments leave both fields null, and those nulls are then passed to whichever
        // handler runs.
        Bundle args = getArguments();

        if (args != null) {
            mUserId = args.getString("UserId");
            mUsername = args.getString("Username");
        }
    }

    public interface DeleteListener {
        void onDeleteRequested(String userName, String userId);

        void onRemoveContactRequested(String username, String userId);
    }
}
