/*
 * Binds the backup file RecyclerView after the base binding; findRequiredViewAsType throws if the
 * id is missing or is not a RecyclerView.
 */
package com.pelvevan.android.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.internal.Utils;

import com.pelvevan.android.R;
import com.pelvevan.android.base.BaseToolBarActivity_ViewBinding;

public class RestoreContactActivity_ViewBinding<T extends RestoreContactActivity> extends BaseToolBarActivity_ViewBinding<T> {

	public RestoreContactActivity_ViewBinding(T target, View source) {
		super(target, source);

		target.mRecyclerViewVcfFiles = Utils.findRequiredViewAsType(source, R.id.rv_vcf_files, "field 'mRecyclerViewVcfFiles'", RecyclerView.class);
	}
}
