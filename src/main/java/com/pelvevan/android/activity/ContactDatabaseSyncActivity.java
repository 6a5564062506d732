/*
 * Copies the phone's contacts into the app's contact store, then opens the home screen. onCreate
 * starts ViaCodeGenerationService when no QR code is saved, asks for read and write contact
 * permission, and listens for local progress broadcasts. Once permission is granted, contacts are
 * loaded on an I/O thread and handed to ContactStore. Its progress events and the broadcasts both
 * drive the progress bar. Completion, an empty phone book or any error ends the screen by
 * launching home through launchIntentClearing and finishing; refusing permission closes it.
 */
package com.pelvevan.android.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;

import com.pelvevan.android.R;
import com.pelvevan.android.base.BaseAppCompatActivity;
import com.pelvevan.android.contact.ContactStore;
import com.pelvevan.android.phonebook.ContactLoader;
import com.pelvevan.android.model.ContactProgress;
import com.pelvevan.android.service.ViaCodeGenerationService;
import com.pelvevan.android.util.ContactUtils;
import com.pelvevan.android.util.PrefsManager;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

import java.util.HashMap;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class ContactDatabaseSyncActivity extends BaseAppCompatActivity implements EasyPermissions.PermissionCallbacks {
    private static final String TAG = ContactDatabaseSyncActivity.class.getSimpleName();

    @BindView(R.id.pbProgress)
    ProgressBar pbProgress;

    @BindView(R.id.tvTitle)
    TextView tvTitle;

    /**
     * Kept so that onDestroy can unregister the same instance it registered.
     */
    private BroadcastReceiver progressReceiver;
    // The load and import subscriptions, released when the screen is destroyed.
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    public static Intent createIntent(Context context) {
        Intent startIntent = new Intent(context, ContactDatabaseSyncActivity.class);
        return startIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty or missing saved QR code triggers the "GenerateViaCode" action; the sync starts
        // either way.
        final String qrcode = PrefsManager.getInstance(this).getString
                ("user_qr_code");
        if (TextUtils.isEmpty(qrcode)) {
            ViaCodeGenerationService.startAction(this, "GenerateViaCode", null);
        }
        // Either starts the sync now or asks for permission, whose answer arrives in
        // onPermissionsGranted or onPermissionsDenied.
        requestContactsPermission();
        registerProgressReceiver();

    }

    // Back navigation is disabled while contacts are syncing
    @Override
    public void onBackPressed() {

    }

    /**
     * Unregisters the progress receiver and drops the running load and import however the
     * activity ends; a recreated screen starts its own.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterProgressReceiver();
        subscriptions.unsubscribe();
    }

    /**
     * Each progress broadcast replaces both the bar's maximum and its value; a missing extra
     * counts as 0.
     */
    private void createProgressReceiver() {
        progressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Only the insert-progress action is acted on, which is the one action the filter
                // registers.
                if (intent.getAction().equals("action_insert_progress")) {
                    int progressCurrent = intent.getIntExtra("progress_current", 0);
                    int progressTotal = intent.getIntExtra("progress_total", 0);
                    pbProgress.setMax(progressTotal);
                    pbProgress.setProgress(progressCurrent);
                }

            }
        };
    }

    /**
     * Nulling the field after unregistering makes a second call do nothing.
     */
    private void unregisterProgressReceiver() {
        if (progressReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver);
            progressReceiver = null;
        }
    }

    /**
     * The receiver must be created before registration, since registration passes the field.
     */
    private void registerProgressReceiver() {
        createProgressReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_insert_progress");

        LocalBroadcastManager.getInstance(this).registerReceiver(progressReceiver, intentFilter);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_contact_database_sync;
    }

    /**
     * Both read and write permission are required. If both are held, the sync starts at once;
     * otherwise request code 120 ties the answer to this screen's callbacks.
     */
    private void requestContactsPermission() {

        String[] contactPermission = new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
        if (EasyPermissions.hasPermissions(this, contactPermission)) {
            startContactSync();
        } else {
            EasyPermissions.requestPermissions(this,
                    getString(R.string.contacts_rationale),
                    120, contactPermission);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }


    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Runs only for code 120; syncContacts checks the permission again itself before loading.
        if (requestCode == 120) {
            startContactSync();
        }
    }

    private void startContactSync() {
        syncContacts();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only a permanent denial shows the settings dialog. Cancelling that dialog closes this
        // screen, as any other denial does at once.
        if (requestCode == 120 && EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            // The settings dialog reports back under request code 121.
            new AppSettingsDialog.Builder(this, getString(R.string.contacts_rationale))
                    .setTitle(getString(R.string.title_settings_dialog))
                    .setPositiveButton(getString(R.string.setting))
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .setRequestCode(121)
                    .build()
                    .show();
        } else if (requestCode == 120) {
            finish();
        }
    }

    /**
     * Loads the phone's contacts as a map on an I/O thread and handles the map on the main thread.
     * An empty map skips the import: the first-after-login flag is set and home opens. Otherwise
     * the bar's maximum becomes the contact count and ContactStore imports the map, emitting
     * progress.
     */
    private void syncContacts() {
        System.currentTimeMillis();
        // Without permission it only logs; nothing is loaded and the screen stays open.
        if (!ContactUtils.hasContactsPermission(this)) {
            Log.e(TAG, "Contact permission is not allowed");
        } else {
            subscriptions.add(ContactLoader.loadContacts(this)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<HashMap<String, ContactUtils.Person>>() {
                        @Override
                        public void call(HashMap<String, ContactUtils.Person> personHashMap) {

                            if (personHashMap.size() == 0) {
                                PrefsManager.getInstance(ContactDatabaseSyncActivity.this)
                                        .putBoolean("is_first_after_login", true);
                                // launchIntentClearing gets false on every exit path here, and
                                // finish then closes this screen.
                                launchIntentClearing(HomeActivity.getStartIntent(ContactDatabaseSyncActivity.this), false);
                                finish();
                            } else {
                                pbProgress.setMax(personHashMap.size());
                                // The import is nested in the load result and also added to
                                // subscriptions, so leaving the screen stops it too.
                                subscriptions.add(ContactStore.create(ContactDatabaseSyncActivity.this)
                                        .syncContacts(personHashMap)
                                        .onErrorResumeNext(new Func1<Throwable, Observable<? extends ContactProgress>>() {
                                            @Override
                                            public Observable<? extends ContactProgress> call(Throwable throwable) {
                                                return Observable.error(throwable);
                                            }
                                        })
                                        .onBackpressureBuffer()
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new Observer<ContactProgress>() {
                                            @Override
                                            public void onNext(ContactProgress contactProgress) {

                                                updateProgress(contactProgress);
                                            }

                                            @Override
                                            public void onCompleted() {
                                                PrefsManager.getInstance(ContactDatabaseSyncActivity.this)
                                                        .putBoolean("is_first_after_login", true);
                                                // Home opens only after the flag is written, the
                                                // same order as the empty phone book path.
                                                launchIntentClearing(HomeActivity.getStartIntent(ContactDatabaseSyncActivity.this), false);

                                                finish();
                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                                // Errors are logged and home opens without marking
                                                // first-after-login; its sync service imports again.
                                                if (e != null) {
                                                    e.printStackTrace();
                                                    Log.e(TAG, "#Error: " + e.getMessage());
                                                } else {
                                                    Log.e(TAG, "#Error");
                                                }
                                                launchIntentClearing(HomeActivity.getStartIntent(ContactDatabaseSyncActivity.this), false);
                                                finish();
                                            }

                                            // Each progress event moves the bar to an absolute
                                            // count, measured against the maximum set from the map
                                            // size or from the latest broadcast.
                                            public void updateProgress(ContactProgress contactProgress) {
                                                pbProgress.setProgress(contactProgress.getProgress());
                                            }
                                        }));
                            }
                        }
                    }, new Action1<Throwable>() {
                        // A failure while loading contacts is logged, and home opens as after an
                        // import error.
                        @Override
                        public void call(Throwable throwable) {
                            if (throwable != null) {
                                Log.e(TAG, "Error: " + throwable.getMessage());
                            } else {
                                Log.e(TAG, "Error");
                            }
                            launchIntentClearing(HomeActivity.getStartIntent(ContactDatabaseSyncActivity.this), false);
                            finish();
                        }
                    }));


        }
    }
}
