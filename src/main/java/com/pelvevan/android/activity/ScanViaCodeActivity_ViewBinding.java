/*
 * Binds the container that hosts the scanner view; a missing or mistyped id throws with the field
 * name in the message.
 */
package com.pelvevan.android.activity;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.internal.Utils;

import com.pelvevan.android.R;
import com.pelvevan.android.base.BaseToolBarActivity_ViewBinding;

public class ScanViaCodeActivity_ViewBinding<T extends ScanViaCodeActivity> extends BaseToolBarActivity_ViewBinding<T> {

	public ScanViaCodeActivity_ViewBinding(T target, View source) {
		super(target, source);

		target.mLinearLayout = Utils.findRequiredViewAsType(source, R.id.ll_scan_via_code, "field 'mLinearLayout'", LinearLayout.class);
	}
}
