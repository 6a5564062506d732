/*
 * Binds the confirm sheet's title and description views to the fragment's fields and wires its yes
 * and no buttons to onYesClick and onNoClick. Each view is found by id inside the given source
 * view, and every lookup throws, naming the quoted field or method, if the id is absent. The two
 * buttons are kept only in this binder, not in the fragment.
 */
package com.pelvevan.android.bottomsheetdialogfragment;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelvevan.android.R;
import com.pelvevan.android.customview.RobotoTextView;

public class ConfirmBottomSheetDialogFragment_ViewBinding<T extends ConfirmBottomSheetDialogFragment>
		implements Unbinder {
	protected T mTarget;

	private View mYesView;
	private View mNoView;

	public ConfirmBottomSheetDialogFragment_ViewBinding(final T target, View source) {
		this.mTarget = target;

		// findRequiredViewAsType does the lookup and type check in one step, since these views
		// have fields but no click method.
		target.mRobotoTextViewTitle = Utils.findRequiredViewAsType(source, R.id.tv_bottomsheet_dialog_fragment_confirm_title, "field 'mRobotoTextViewTitle'", RobotoTextView.class);
		target.mRobotoTextViewDescription = Utils.findRequiredViewAsType(source, R.id.tv_bottomsheet_dialog_fragment_confirm_description, "field 'mRobotoTextViewDescription'", RobotoTextView.class);

		View view;
		// Only a click method is bound to this button, so it is looked up without a cast.
		view = Utils.findRequiredView(source, R.id.btn_bottomsheet_dialog_fragment_confirm_yes, "method 'onYesClick'");
		mYesView = view;
		// The debouncing listener drops clicks on any debounced view until the current click has
		// been handled, so yes cannot fire twice from one double tap.
		mYesView.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.onYesClick();
			}
		});
		view = Utils.findRequiredView(source, R.id.btn_bottomsheet_dialog_fragment_confirm_no, "method 'onNoClick'");
		mNoView = view;
		mNoView.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.onNoClick();
			}
		});
	}

	@Override
	public void unbind() {

	}
}
