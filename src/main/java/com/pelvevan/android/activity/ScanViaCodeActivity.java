/*
 * Scans a code with the camera and opens the matching profile. The scanner view is added to the
 * layout in onCreate, started with this activity as result handler in onResume and stopped in
 * onPause. A scan equal to the signed-in user's stored refCode opens ProfileActivity; any other
 * text opens SearchUserDetailsActivity with that text.
 */
package com.pelvevan.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;

import butterknife.BindView;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import com.google.zxing.Result;
import com.google.gson.Gson;
import com.pelvevan.android.R;
import com.pelvevan.android.api.responsemodel.LoginResponse;
import com.pelvevan.android.base.BaseToolBarActivity;
import com.pelvevan.android.util.PrefsManager;

public class ScanViaCodeActivity extends BaseToolBarActivity implements ZXingScannerView.ResultHandler {

	@BindView(R.id.ll_scan_via_code)
	LinearLayout mLinearLayout;
	private ZXingScannerView scannerView;

	public static Intent createIntent(Context context) {
		Intent intent = new Intent(context, ScanViaCodeActivity.class);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Built in code and added to mLinearLayout, which must already be bound by the base
		// onCreate.
		scannerView = new ZXingScannerView(this);
		mLinearLayout.addView(scannerView);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finishWithResultCancel();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected int getMenuResId() {
		return 0;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_scan_via_code;
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Handler and camera are set on every resume, so coming back from a launched screen scans
		// again.
		scannerView.setResultHandler(this);
		scannerView.startCamera();
	}

	@Override
	protected void onPause() {
		super.onPause();
		scannerView.stopCamera();
	}

	// own code opens the own profile, any other one the matching user
	@Override
	public void handleResult(Result result) {
		if (result.getText().equals(getLoginResponse().getData().getRefCode())) {
			launchIntent(ProfileActivity.createIntent(this));
		} else launchIntent(SearchUserDetailsActivity.createIntent(this, result.getText()));
	}

	/**
	 * Parses the stored login JSON anew on each call.
	 */
	public LoginResponse getLoginResponse() {
		return new Gson().fromJson(PrefsManager.getInstance(this).getString("LoginResponse"), LoginResponse.class);
	}
}
