/*
 * Connects the two option buttons in the fragment's view to its fields and click methods. For each
 * button the constructor looks the view up by id, casts it into the fragment's RobotoButton field,
 * and installs a debouncing click listener that calls onOption1Click or onOption2Click. The quoted
 * description strings name the field and method and appear in the exception thrown when an id is
 * missing or the view has the wrong type.
 */
package com.pelvevan.android.bottomsheetdialogfragment;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelvevan.android.R;
import com.pelvevan.android.customview.RobotoButton;

public class ChooseOptionBottomSheetDialogFragment_ViewBinding<T extends ChooseOptionBottomSheetDialogFragment>
		implements Unbinder {
	protected T mTarget;

	private View mOption1View;
	private View mOption2View;

	public ChooseOptionBottomSheetDialogFragment_ViewBinding(final T target, View source) {
		this.mTarget = target;

		View view;
		view = Utils.findRequiredView(source, R.id.btn_bottomsheet_dialog_fragment_option_1, "field 'mRobotoButtonOption1' and method 'onOption1Click'");




		// castView throws if the view found under this id is not a RobotoButton.
		target.mRobotoButtonOption1 = Utils.castView(view, R.id.btn_bottomsheet_dialog_fragment_option_1, "field 'mRobotoButtonOption1'", RobotoButton.class);
		mOption1View = view;
		// DebouncingOnClickListener ignores further clicks on any debounced view until it
		// re-enables itself after the current click, so a quick double tap does not fire the
		// option twice.
		mOption1View.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.onOption1Click();
			}
		});
		view = Utils.findRequiredView(source, R.id.btn_bottomsheet_dialog_fragment_option_2, "field 'mRobotoButtonOption2' and method 'onOption2Click'");
		target.mRobotoButtonOption2 = Utils.castView(view, R.id.btn_bottomsheet_dialog_fragment_option_2, "field 'mRobotoButtonOption2'", RobotoButton.class);
		mOption2View = view;
		mOption2View.setOnClickListener(new DebouncingOnClickListener() {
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
