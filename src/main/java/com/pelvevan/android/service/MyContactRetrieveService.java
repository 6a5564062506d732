/*
 * Refreshes the app's stored copy of the device contacts in the background. launch starts the
 * service. On each start with a non-null intent, the service checks the contacts permission and
 * sends a start broadcast. It then loads contacts through ContactLoader on a new thread and saves
 * them with ContactStore. On completion or error, it sends an end broadcast and stops itself.
 */
package com.pelvevan.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.pelvevan.android.contact.ContactStore;
import com.pelvevan.android.phonebook.ContactLoader;
import com.pelvevan.android.util.ContactUtils;

import java.util.HashMap;

import rx.Observable;
import rx.Observer;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class MyContactRetrieveService extends Service {

    public static final String TAG = MyContactRetrieveService.class.getSimpleName();
    
    public static void launch(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, MyContactRetrieveService.class);
        context.startService(intent);
    }

    /**
     * A null intent skips the work. START_NOT_STICKY asks the system not to recreate the service
     * if it is killed while running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            retrieveContacts();
        }

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, never bound, so there is no binder.
        return null;
    }

    private void retrieveContacts() {
        System.currentTimeMillis();
        // Without permission, the service stops before sending any broadcast, so listeners see
        // neither a start nor an end.
        if (!ContactUtils.hasContactsPermission(this)) {
            Log.e(TAG, "Contact permission is not allowed");
            stopSelf();
            return;
        }
        sendLocalBroadcast("action_start_insert_update_delete");

        ContactLoader.loadContacts(this)
            .map(new Func1<HashMap<String, ContactUtils.Person>, HashMap<String, ContactUtils.Person>>() {
                @Override
                public HashMap<String, ContactUtils.Person> call(HashMap<String, ContactUtils.Person> contacts) {
                    // Runs on the thread chosen by subscribeOn, so the save happens off the
                    // caller's thread and finishes before onCompleted.
                    ContactStore.create(MyContactRetrieveService.this).saveContacts(contacts);
                    return contacts;
                }
            })
            .subscribeOn(Schedulers.newThread())
            .onErrorResumeNext(new Func1<Throwable, Observable<? extends HashMap<String, ContactUtils.Person>>>() {
                @Override
                public Observable<? extends HashMap<String, ContactUtils.Person>> call(Throwable throwable) {
                    return Observable.error(throwable);
                }
            })
            .subscribe(new Observer<HashMap<String, ContactUtils.Person>>() {
                // Both terminal callbacks send the end action, so each start broadcast gets a
                // matching end broadcast, and both stop the service.
                @Override
                public void onCompleted() {
                    sendLocalBroadcast("action_end_insert_update_delete");
                    stopSelf();
                }

                @Override
                public void onError(Throwable e) {
                    sendLocalBroadcast("action_end_insert_update_delete");
                    if (e != null) {
                        Log.e(TAG, "#onError: " + e.getMessage());
                    } else {
                        Log.e(TAG, "#onError: Unknown");
                    }
                    stopSelf();
                }

                @Override
                public void onNext(HashMap<String, ContactUtils.Person> stringPersonHashMap) {

                }
            });
    }

    private void sendLocalBroadcast(String action) {
        Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
