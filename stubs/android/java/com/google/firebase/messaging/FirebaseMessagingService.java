// A stand-in of Firebase's FirebaseMessagingService (com.google.firebase.messaging) for this
// build: Firebase is a push service that can't be had here. A run delivers a data message by
// starting the app's service with action MESSAGING_EVENT and the data entries as String extras,
// e.g. adb shell am startservice -a com.google.firebase.MESSAGING_EVENT
//   -n <package>/.fcm.MyFirebaseMessagingService --es alert "..." --es data "{...}"
// or, in a test, through onStartCommand with such an intent.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {

    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    /**
     * Called for each delivered message; runs on the main thread.
     */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            Map<String, String> data = new HashMap<>();
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    data.put(key, extras.getString(key));
                }
            }
            onMessageReceived(new RemoteMessage(data));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
