/*
 * Shows a bottom sheet with a title, a description and two buttons, all labelled from strings
 * passed to newInstance. newInstance stores the four strings in the arguments bundle. onCreate
 * copies them into fields, and onViewCreated writes them into the bound views. Both buttons pass
 * the clicked view to one OnActionClickListener, which comes from setListener or from a host
 * context that implements the interface. Only the no button also closes the sheet.
 */
package com.pelvevan.android.bottomsheetdialogfragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import butterknife.BindView;
import butterknife.OnClick;

import com.pelvevan.android.R;
import com.pelvevan.android.base.BaseBottomSheetFragment;
import com.pelvevan.android.customview.RobotoButton;
import com.pelvevan.android.customview.RobotoTextView;

public class GeneralBottomSheetDialogFragment extends BaseBottomSheetFragment {
    @BindView(R.id.tvTitle)
    RobotoTextView tvTitle;

    @BindView(R.id.tvDescription)
    RobotoTextView tvDescription;

    @BindView(R.id.btnYes)
    RobotoButton btnYes;

    @BindView(R.id.btnNo)
    RobotoButton btnNo;

    private String title;

    private String description;

    private String yesTitle;

    private String noTitle;

    private OnActionClickListener listener;

    /**
     * The bundle keys written here must match the ones read in onCreate. The parameter order
     * (title, description, yesTitle, noTitle) differs from the order of the puts, but only the
     * keys matter.
     */
    public static GeneralBottomSheetDialogFragment newInstance(String title, String description, String yesTitle, String noTitle) {
        Bundle args = new Bundle();
        args.putString("Title", title);
        args.putString("Description", description);
        args.putString("NoTitle", noTitle);
        args.putString("YesTitle", yesTitle);

        GeneralBottomSheetDialogFragment fragment = new GeneralBottomSheetDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that implements the interface replaces any listener given earlier through
        // setListener. Any other host leaves the current listener unchanged.
        if (context instanceof OnActionClickListener) {
            listener = (OnActionClickListener) context;
        }
    }

    @OnClick(R.id.btnYes)
    void onYesClick(View view) {
        if (listener != null) {
            listener.onActionClick(view);
        }
    }

    @OnClick(R.id.btnNo)
    void onNoClick(View view) {
        if (listener != null) {
            listener.onActionClick(view);
        }
        // Runs after the listener is notified, and runs even when there is no listener.
        dismiss();
    }

    /**
     * A listener set before the fragment attaches is overwritten in onAttach if the host context
     * also implements OnActionClickListener.
     */
    public void setListener(OnActionClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.bottomsheet_dialog_fragment_general;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // With no arguments the four strings stay null, and onViewCreated passes those nulls to
        // setText.
        if (bundle != null) {
            title = bundle.getString("Title");
            description = bundle.getString("Description");
            yesTitle = bundle.getString("YesTitle");
            noTitle = bundle.getString("NoTitle");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The bound view fields must already be set when this runs, because each is dereferenced
        // without a null check.
        tvTitle.setText(title);
        tvDescription.setText(description);
        btnYes.setText(yesTitle);
        btnNo.setText(noTitle);
    }

    /**
     * Receives the clicked button view for both yes and no clicks.
     */
    public interface OnActionClickListener {
        void onActionClick(View view);
    }
}
