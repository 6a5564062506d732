/*
 * Shows a bottom sheet with two labelled buttons and reports which one the user picked, handing
 * back a data string given at creation. newInstance packs the two labels and the data into the
 * fragment's arguments, onCreate reads them back into fields, and onViewCreated copies the labels
 * onto the bound buttons. A click calls the matching listener method with the data and then
 * dismisses the sheet. The listener is the hosting context, picked up in onAttach only if it
 * implements ChooseOptionListener; without it, both buttons just dismiss.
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

public class ChooseOptionBottomSheetDialogFragment extends BaseBottomSheetFragment {

    private String mOption1Label;
    private String mOption2Label;
    /**
     * Passed unchanged to whichever listener method fires and never shown on screen.
     */
    private String mData;

    @BindView(R.id.btn_bottomsheet_dialog_fragment_option_1)
    RobotoButton mRobotoButtonOption1;

    @BindView(R.id.btn_bottomsheet_dialog_fragment_option_2)
    RobotoButton mRobotoButtonOption2;

    private ChooseOptionListener mListener;

    /**
     * Values go into the arguments Bundle rather than fields so they survive the fragment being
     * recreated; the keys here must match the ones onCreate reads.
     */
    public static ChooseOptionBottomSheetDialogFragment newInstance(final String option1Label, final String option2Label,
                                                                    final String data) {
        Bundle args = new Bundle();
        args.putString("Option1", option1Label);
        args.putString("Option2", option2Label);
        args.putString("Data", data);

        ChooseOptionBottomSheetDialogFragment fragment = new ChooseOptionBottomSheetDialogFragment();
        fragment.setArguments(args);


        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the host does not implement the interface, mListener stays null and both click
        // handlers skip the callback but still dismiss.
        if (context instanceof ChooseOptionListener) {
            mListener = (ChooseOptionListener) context;
        }
    }

    @OnClick(R.id.btn_bottomsheet_dialog_fragment_option_1)
    void onOption1Click() {


        // The callback runs before dismiss, so the listener receives the data while the sheet is
        // still showing.
        if (mListener != null) {
            mListener.onOption1Selected(mData);
        }
        dismiss();
    }

    @OnClick(R.id.btn_bottomsheet_dialog_fragment_option_2)
    void onOption2Click() {
        if (mListener != null) {
            mListener.onOption2Selected(mData);
        }
        dismiss();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.bottomsheet_dialog_fragment_option;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();


        if (args != null) {
            mData = args.getString("Data");
            mOption1Label = args.getString("Option1");
            mOption2Label = args.getString("Option2");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The buttons are already bound when this runs; a label missing from the arguments is
        // null, which TextView shows as empty text.
        mRobotoButtonOption1.setText(mOption1Label);
        mRobotoButtonOption2.setText(mOption2Label);
    }

    public interface ChooseOptionListener {
        void onOption1Selected(String data);
        void onOption2Selected(String data);
    }
}
