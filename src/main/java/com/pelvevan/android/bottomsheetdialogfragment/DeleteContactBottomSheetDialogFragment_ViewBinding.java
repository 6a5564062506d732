/*
 * Binds the delete-contact sheet's title and description text views to the fragment's fields and
 * wires its yes and no buttons to onYesClick and onNoClick through debouncing listeners. The ids
 * are those of the confirm layout, matching what the fragment's getLayoutId returns. A missing id
 * makes the constructor throw, naming the quoted field or method.
 */
package com.pelvevan.android.bottomsheetdialogfragment;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelvevan.android.R;
import com.pelvevan.android.customview.RobotoTextView;

public class DeleteContactBottomSheetDialogFragment_ViewBinding<T extends DeleteContactBottomSheetDialogFragment>
		implements Unbinder {
	protected T mTarget;

	private View mYesView;
	private View mNoView;

	public DeleteContactBottomSheetDialogFragment_ViewBinding(final T target, View source) {
		this.mTarget = target;

		target.mRobotoTextViewTitle = Utils.findRequiredViewAsType(source, R.id.tv_bottomsheet_dialog_fragment_confirm_title, "field 'mRobotoTextViewTitle'", RobotoTextView.class);
		target.mRobotoTextViewDescription = Utils.findRequiredViewAsType(source, R.id.tv_bottomsheet_dialog_fragment_confirm_description, "field 'mRobotoTextViewDescription'", RobotoTextView.class);

		View view;
		// Yes is bound only as a click target; the fragment keeps no field for it, so no cast is
		// needed.
		view = Utils.findRequiredView(source, R.id.btn_bottomsheet_dialog_fragment_confirm_yes, "method 'onYesClick'");
		mYesView = view;
		// The debouncing listener ignores repeat clicks until the current one is handled, so one
		// double tap cannot confirm the deletion twice.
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
