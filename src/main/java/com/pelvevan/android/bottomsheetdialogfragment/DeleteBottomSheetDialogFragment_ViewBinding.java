/*
 * Attaches debouncing click listeners to the delete sheet's delete-request, remove-contact and
 * Cancel views, calling onDeleteRequestClick, onRemoveContactClick and onOption2Click
 * respectively. No views are stored in fragment fields, since the fragment declares none; each
 * lookup throws with the quoted method name if its id is absent from the source view.
 */
package com.pelvevan.android.bottomsheetdialogfragment;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelvevan.android.R;

public class DeleteBottomSheetDialogFragment_ViewBinding<T extends DeleteBottomSheetDialogFragment>
		implements Unbinder {
	protected T mTarget;

	private View mDeleteRequestView;
	private View mRemoveContactView;
	private View mCancelView;

	public DeleteBottomSheetDialogFragment_ViewBinding(final T target, View source) {
		this.mTarget = target;

		View view;
		// Only a click method is bound here, so findRequiredView is used without a cast.
		view = Utils.findRequiredView(source, R.id.btn_bottomsheet_dialog_fragment_delete_request, "method 'onDeleteRequestClick'");
		mDeleteRequestView = view;
		mDeleteRequestView.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.onDeleteRequestClick();
			}
		});
		view = Utils.findRequiredView(source, R.id.btnRemoveContact, "method 'onRemoveContactClick'");
		mRemoveContactView = view;
		mRemoveContactView.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.onRemoveContactClick();
			}
		});
		// The Cancel id is bound to onOption2Click, which only dismisses.
		view = Utils.findRequiredView(source, R.id.Cancel, "method 'onOption2Click'");
		mCancelView = view;
		mCancelView.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.onOption2Click();
			}
		});
	}

	@Override
	public void unbind() {

	}
}
