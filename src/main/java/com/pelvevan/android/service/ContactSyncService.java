package com.pelvevan.android.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.pelvevan.android.contact.ContactStore;
import com.pelvevan.android.model.ContactProgress;
import com.pelvevan.android.phonebook.ContactLoader;
import com.pelvevan.android.util.ContactUtils;
import com.pelvevan.android.util.PrefsManager;

import java.util.HashMap;

import rx.Observable;
import rx.Observer;
import rx.functions.Func1;

/**
 * Brings the device contacts into the app's database: contacts added, changed or deleted on the
 * device are inserted, updated or removed there. Sends the local "action_sync_completed" when a
 * sync has ended, so that the contact lists reload.
 */
public class ContactSyncService extends IntentService {

    public static final String TAG = ContactSyncService.class.getSimpleName();

    public ContactSyncService() {
        super("ContactSyncService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A sync runs only while this service exists, so a flag left set by a killed process is stale.
        PrefsManager.getInstance(this).putBoolean("sp_contact_sync_is_running", false);
    }

    public static void startAction(Context context, String action) {
        Intent intent = new Intent(context, ContactSyncService.class);
        intent.setAction(action);
        context.startService(intent);
    }

    /**
     * Only "action_sync_contact" is handled. The "sp_contact_sync_is_running" pref is true while a
     * sync runs; a request that comes meanwhile is skipped.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && "action_sync_contact".equals(intent.getAction())) {
            final PrefsManager prefsManager = PrefsManager.getInstance(this);
            if (!ContactUtils.hasContactsPermission(this) || prefsManager.getBoolean("sp_contact_sync_is_running")) {
                return;
            }
            prefsManager.putBoolean("sp_contact_sync_is_running", true);

            // Loading and syncing both run here, on the service's worker thread. An error in
            // either ends the sync like a completion does.
            ContactLoader.loadContacts(this).flatMap(new Func1<HashMap<String, ContactUtils.Person>, Observable<ContactProgress>>() {
                @Override
                public Observable<ContactProgress> call(HashMap<String, ContactUtils.Person> contacts) {
                    return ContactStore.create(ContactSyncService.this).syncContacts(contacts);
                }
            }).subscribe(new Observer<ContactProgress>() {
                @Override
                public void onCompleted() {
                    finishSync();
                }

                @Override
                public void onError(Throwable e) {
                    Log.e(TAG, "#onError: " + e.getMessage());
                    finishSync();
                }

                @Override
                public void onNext(ContactProgress contactProgress) {

                }
            });
        }
    }

    private void finishSync() {
        PrefsManager.getInstance(this).putBoolean("sp_contact_sync_is_running", false);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("action_sync_completed"));
    }
}
