package com.pelvevan.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;

/**
 * Watches the device contacts while it runs. Each change, whether a contact was added, edited or
 * deleted, starts ContactSyncService, which brings the change into the app's database and lists.
 */
public class ContactChangeObserverService extends Service {

    private ContentObserver contactObserver;

    public static void start(Context context) {
        context.startService(new Intent(context, ContactChangeObserverService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        contactObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                ContactSyncService.startAction(ContactChangeObserverService.this, "action_sync_contact");
            }
        };
        getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactObserver);
    }

    @Override
    public void onDestroy() {
        getContentResolver().unregisterContentObserver(contactObserver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
