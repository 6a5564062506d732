/*
 * Presents a bottom sheet of contact actions whose visible buttons depend on a request type string
 * and on whether the passed Person has a contactId. newInstance stores the title, request type and
 * Person (as a Parcelable) in the arguments; onCreate restores them and onViewCreated sets the
 * title and the button visibility. Each of the six action buttons routes to one onClick that hands
 * the fragment itself, the clicked view and the request type to the listener, which tells actions
 * apart by the view and decides what to do next; only Cancel dismisses here. The listener comes
 * from the host context in onAttach or from setListener.
 */
package com.pelvevan.android.bottomsheetdialogfragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;

import butterknife.BindView;
import butterknife.OnClick;

import com.pelvevan.android.R;
import com.pelvevan.android.base.BaseBottomSheetFragment;
import com.pelvevan.android.customview.RobotoButton;
import com.pelvevan.android.customview.RobotoTextView;
import com.pelvevan.android.util.ContactUtils;

public class ContactDetailOptionsDialogFragment extends BaseBottomSheetFragment {

    @BindView(R.id.tvTitle)
    RobotoTextView mRobotoTextViewTitle;

    @BindView(R.id.btnRemoveContact)
    RobotoButton btnRemoveContact;
    @BindView(R.id.btnEdit)
    RobotoButton btnEdit;
    @BindView(R.id.btnRemove)
    RobotoButton btnRemove;
    @BindView(R.id.btnShareThisContact)
    RobotoButton btnShareThisContact;
    @BindView(R.id.btnShareMyVCard)
    RobotoButton btnShareMyVCard;

    @BindView(R.id.btnDeleteRequest)
    RobotoButton btnDeleteRequest;

    private String mTitle;
    /**
     * Selects which removal button appears: "from_native_contact", "1" or "2"; any other value
     * shows none of them.
     */
    private String mRequestType;
    /**
     * Read back as a Parcelable; only its contactId is consulted here, to decide whether Edit and
     * Share this contact are shown.
     */
    private ContactUtils.Person mPerson;


    private ContactOptionListener mListener;

    public static ContactDetailOptionsDialogFragment newInstance(String title, String requestType, ContactUtils.Person data) {
        Bundle args = new Bundle();
        args.putString("Title", title);
        args.putString("RequestType", requestType);
        args.putParcelable("Data", data);

        ContactDetailOptionsDialogFragment fragment = new ContactDetailOptionsDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ContactOptionListener) {
            mListener = (ContactOptionListener) context;
        }
    }

    /**
     * The sheet is not dismissed here; the fragment is passed along so the listener can dismiss
     * it, and it can identify the action from v.getId().
     */
    @OnClick({R.id.btnRemoveContact, R.id.btnEdit, R.id.btnRemove,
            R.id.btnShareThisContact, R.id.btnShareMyVCard, R.id.btnDeleteRequest})
    void onClick(View v) {
        mListener.onOptionSelected(this, v, mRequestType);
    }

    @OnClick(R.id.Cancel)
    void onCancelClick() {
        dismiss();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.bottomsheet_dialog_fragment_contact_options;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (args != null) {
            mTitle = args.getString("Title");
            mRequestType = args.getString("RequestType");
            mPerson = args.getParcelable("Data");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRobotoTextViewTitle.setText(mTitle);
        updateButtonVisibility();
    }

    /**
     * If called after attach this replaces any listener found in onAttach; if called before,
     * onAttach replaces it when the host implements ContactOptionListener.
     */
    public void setListener(ContactOptionListener listener) {
        this.mListener = listener;
    }

    /**
     * Every action button is first set to GONE so each call starts from the same state, then at
     * most one removal button, the vCard share button, and conditionally Edit and Share this
     * contact are turned on. Example: request type "1" with a Person whose contactId is "42" shows
     * Remove, Share my vCard, Edit and Share this contact.
     */
    private void updateButtonVisibility() {

        btnEdit.setVisibility(View.GONE);
        btnRemove.setVisibility(View.GONE);
        btnRemoveContact.setVisibility(View.GONE);
        btnShareMyVCard.setVisibility(View.GONE);
        btnShareThisContact.setVisibility(View.GONE);

        btnDeleteRequest.setVisibility(View.GONE);

        // A String switch compares with equals, so the match is exact and case-sensitive.
        switch (mRequestType) {
            case "from_native_contact":
                btnRemoveContact.setVisibility(View.VISIBLE);
                break;
            case "1":
                btnRemove.setVisibility(View.VISIBLE);
                break;
            case "2":
                btnDeleteRequest.setVisibility(View.VISIBLE);
                break;
        }

        btnShareMyVCard.setVisibility(View.VISIBLE);
        // TextUtils.isEmpty treats null and "" alike, so a Person with no contactId, or no Person
        // at all, gets neither button.
        if (mPerson != null && !TextUtils.isEmpty(mPerson.contactId)) {
            btnEdit.setVisibility(View.VISIBLE);
            btnShareThisContact.setVisibility(View.VISIBLE);
        }
    }

    public interface ContactOptionListener {
        void onOptionSelected(DialogFragment fragment, View v, String requestType);
    }
}
