/*
 * Links the contact options sheet's title view, six action buttons and Cancel view to the
 * fragment. The title and the six buttons are stored in the fragment's fields so
 * updateButtonVisibility can show or hide them; each action button also gets a debouncing listener
 * that forwards the clicked view to the shared onClick, and Cancel gets one that calls
 * onCancelClick. Any id not found in the source view, or an action button that is not a
 * RobotoButton, makes the constructor throw with the quoted field or method name.
 */
package com.pelvevan.android.bottomsheetdialogfragment;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelvevan.android.R;
import com.pelvevan.android.customview.RobotoButton;
import com.pelvevan.android.customview.RobotoTextView;

public class ContactDetailOptionsDialogFragment_ViewBinding<T extends ContactDetailOptionsDialogFragment>
		implements Unbinder {
	protected T mTarget;

	/**
	 * One field per clickable view, holding the view its listener was set on.
	 */
	private View mRemoveContactView;
	private View mEditView;
	private View mRemoveView;
	private View mShareThisContactView;
	private View mShareMyVCardView;
	private View mDeleteRequestView;
	private View mCancelView;

	public ContactDetailOptionsDialogFragment_ViewBinding(final T target, View source) {
		this.mTarget = target;

		View view;
		// The title has no click handler, so a single typed lookup is enough.
		target.mRobotoTextViewTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'mRobotoTextViewTitle'", RobotoTextView.class);
		// The view is found first and cast separately because the same button is used for both a
		// field and a click method.
		view = Utils.findRequiredView(source, R.id.btnRemoveContact, "field 'btnRemoveContact' and method 'onClick'");
		target.btnRemoveContact = Utils.castView(view, R.id.btnRemoveContact, "field 'btnRemoveContact'", RobotoButton.class);
		mRemoveContactView = view;
		// Debouncing listeners ignore a click that arrives before the earlier click on any
		// debounced view has been handled, so a quick double tap reaches onClick once.
		mRemoveContactView.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				// Passing v through lets the single onClick tell the six buttons apart.
				target.onClick(v);
			}
		});
		view = Utils.findRequiredView(source, R.id.btnEdit, "field 'btnEdit' and method 'onClick'");
		target.btnEdit = Utils.castView(view, R.id.btnEdit, "field 'btnEdit'", RobotoButton.class);
		mEditView = view;
		mEditView.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.onClick(v);
			}
		});
		view = Utils.findRequiredView(source, R.id.btnRemove, "field 'btnRemove' and method 'onClick'");
		target.btnRemove = Utils.castView(view, R.id.btnRemove, "field 'btnRemove'", RobotoButton.class);
		mRemoveView = view;
		mRemoveView.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.onClick(v);
			}
		});
		view = Utils.findRequiredView(source, R.id.btnShareThisContact, "field 'btnShareThisContact' and method 'onClick'");
		target.btnShareThisContact = Utils.castView(view, R.id.btnShareThisContact, "field 'btnShareThisContact'", RobotoButton.class);
		mShareThisContactView = view;
		mShareThisContactView.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.onClick(v);
			}
		});
		view = Utils.findRequiredView(source, R.id.btnShareMyVCard, "field 'btnShareMyVCard' and method 'onClick'");
		target.btnShareMyVCard = Utils.castView(view, R.id.btnShareMyVCard, "field 'btnShareMyVCard'", RobotoButton.class);
		mShareMyVCardView = view;
		mShareMyVCardView.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.onClick(v);
			}
		});
		view = Utils.findRequiredView(source, R.id.btnDeleteRequest, "field 'btnDeleteRequest' and method 'onClick'");
		target.btnDeleteRequest = Utils.castView(view, R.id.btnDeleteRequest, "field 'btnDeleteRequest'", RobotoButton.class);
		mDeleteRequestView = view;
		mDeleteRequestView.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.onClick(v);
			}
		});
		// Cancel is looked up without a type check because only its click method is bound, not a
		// field.
		view = Utils.findRequiredView(source, R.id.Cancel, "method 'onCancelClick'");
		mCancelView = view;
		mCancelView.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.onCancelClick();
			}
		});
	}

	@Override
	public void unbind() {

	}
}
