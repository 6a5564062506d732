/*
 * Lists the user's VCF backup files from the server and starts a contact restore for the chosen
 * one. onCreate sets up the list, then fetches the files when online. Tapping a row's download
 * icon stores that item in selectedDatum, refuses while a backup or restore service runs, and
 * otherwise checks storage permission. The restore starts either at once or from
 * onPermissionsGranted, and both paths read selectedDatum, which is saved as JSON across
 * recreation.
 */
package com.pelvevan.android.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import butterknife.BindView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pelvevan.android.R;
import com.pelvevan.android.api.ApiServices;
import com.pelvevan.android.api.responsemodel.VcfFileListResponse;
import com.pelvevan.android.api.responsemodel.VcfFileListResponse.Datum;
import com.pelvevan.android.base.BaseRecyclerAdapter;
import com.pelvevan.android.base.BaseToolBarActivity;
import com.pelvevan.android.service.ContactBackupService;
import com.pelvevan.android.service.RestoreContactService;
import com.pelvevan.android.util.NetworkUtils;
import com.pelvevan.android.util.ServiceUtils;
import com.pelvevan.android.viewholder.VcfFileListViewHolder;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RestoreContactActivity extends BaseToolBarActivity implements EasyPermissions.PermissionCallbacks {

	private static final String TAG = RestoreContactActivity.class.getSimpleName();
	/**
	 * Bundle key under which selectedDatum is kept as JSON.
	 */
	private static final String STATE_SELECTED_DATUM = "state_selected_datum";

	@BindView(R.id.rv_vcf_files)
	RecyclerView mRecyclerViewVcfFiles;

	private BaseRecyclerAdapter adapter;
	/**
	 * The item waiting to be restored: set on tap and read when permission arrives, so it must
	 * survive recreation.
	 */
	private VcfFileListResponse.Datum selectedDatum;

	public static Intent createIntent(Context context) {
		Intent intent = new Intent(context, RestoreContactActivity.class);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restored first so a permission result after recreation still has its item.
		if (savedInstanceState != null && savedInstanceState.getString(STATE_SELECTED_DATUM) != null) {
			selectedDatum = new Gson().fromJson(savedInstanceState.getString(STATE_SELECTED_DATUM), Datum.class);
		}
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// The adapter must exist before the fetch, because onResponse only fills an adapter that
		// is already there.
		setupRecyclerView();
		if (NetworkUtils.isNetworkAvailable(this)) {
			fetchBackupFileList();
		} else {
			showSnackbar(R.string.default_no_internet_connection_message);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (selectedDatum != null) {
			outState.putString(STATE_SELECTED_DATUM, new Gson().toJson(selectedDatum));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected int getMenuResId() {
		return 0;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_restore_contact;
	}

	/**
	 * Sends the signed-in user id as a multipart form part; an empty id sends nothing and leaves
	 * the list empty. Progress shows before the call and hides in both callbacks. Status "1"
	 * replaces the items, another status shows the server's message, an unsuccessful HTTP reply
	 * goes to handleErrorResponse and a failure shows the no-connection snackbar.
	 */
	private void fetchBackupFileList() {
		String apiToken = getSignedInUserId();
		if (!TextUtils.isEmpty(apiToken)) {
			RequestBody nickname = RequestBody.create(okhttp3.MediaType.parse("multipart/form-data"), apiToken);
			Call<JsonObject> signInCall = ApiServices.createContactImportExportService().getVcfFileList(nickname);
			showProgress();
			signInCall.enqueue(new Callback<JsonObject>() {
				@Override
				public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
					hideProgress();
					if (response != null && response.isSuccessful()) {
						VcfFileListResponse loginResponse = new Gson().fromJson(response.body(), VcfFileListResponse.class);
						if (loginResponse != null && loginResponse.getStatus().equals("1")) {
							if (adapter != null) {
								adapter.replaceItems(loginResponse.getData());
							}
						} else if (loginResponse != null) {
							showMessageText(loginResponse.getMessage());
						}

					} else {
						handleErrorResponse(response);
					}
				}

				@Override
				public void onFailure(Call<JsonObject> call, Throwable t) {
					hideProgress();
					showSnackbar(R.string.default_no_internet_connection_message);
				}
			});
		}
	}

	private void setupRecyclerView() {
		adapter = new BaseRecyclerAdapter<Datum, VcfFileListViewHolder>(VcfFileListViewHolder.class, R.layout.list_item_vcf_list) {
			@Override
			protected void bindItem(VcfFileListViewHolder holder, final Datum data, int position) {
				Log.e(TAG, "Data: " + data.toString());
				holder.getTvVcfFileName().setText(data.getFileName());
				// vcfDate is epoch milliseconds as text, and a non-numeric value throws
				// NumberFormatException here. The pattern gives day/month/year with 12-hour time
				// and an AM/PM marker.
				long dt = Long.parseLong(data.getVcfDate());
				SimpleDateFormat dtfm = new SimpleDateFormat("dd/MM/yyyy hh:mm a");
				String date = dtfm.format(new Date(dt));
				holder.getTvVcfFileDate().setText(date);
				holder.getIvDownload().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Stored before the checks so a later permission callback restores this
						// row's file.
						selectedDatum = data;
						// backup and restore must not run at the same time
						if (ServiceUtils.isServiceRunning(RestoreContactActivity.this, ContactBackupService.class)) {
							showMessageText("Contact backup is running Please try again after sometime");
						} else if (ServiceUtils.isServiceRunning(RestoreContactActivity.this, RestoreContactService.class)) {
							showMessageText("Contact restore is running");
						} else {
							ensureStoragePermission();
						}
					}
				});
			}
		};
		mRecyclerViewVcfFiles.setLayoutManager(new LinearLayoutManager(this));
		mRecyclerViewVcfFiles.setAdapter(adapter);
	}

	private void ensureStoragePermission() {
		String[] permissions = new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
		// Read and write storage are both needed; if both are already granted, the restore starts
		// at once.
		if (EasyPermissions.hasPermissions(this, permissions)) {
			restoreContact(selectedDatum);
		} else {
			// Request code 111 must match the checks in onPermissionsGranted()
			// and onPermissionsDenied().
			EasyPermissions.requestPermissions(this, getString(R.string.permission_rationale_storage), 111, permissions);
		}
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		if (requestCode == 111) {
			restoreContact(selectedDatum);
		}
	}

	/**
	 * Hands the item to the service under the action string "ACTION_RESTORE_CONTACT".
	 */
	private void restoreContact(Datum datum) {
		RestoreContactService.startRestore(this, "ACTION_RESTORE_CONTACT", datum);
	}

	/**
	 * Forwards the system result to EasyPermissions, which then calls onPermissionsGranted or
	 * onPermissionsDenied with the same request code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		if (requestCode == 111) {
			// storage permission denied for good: point the user to the app settings
			if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
				// 121 is the request code the settings screen returns with; a denial that is not
				// permanent shows nothing.
				new AppSettingsDialog.Builder(this, getString(R.string.permission_rationale_storage))
				    .setTitle(getString(R.string.title_settings_dialog))
				    .setPositiveButton(getString(R.string.setting))
				    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialogInterface, int i) {
						    dialogInterface.dismiss();
					    }
				    })
				    .setRequestCode(121)
				    .build()
				    .show();
			}
		}
	}
}
