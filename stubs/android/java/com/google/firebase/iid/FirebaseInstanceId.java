// A stand-in of Firebase Instance ID (com.google.firebase.iid) for this build: Firebase is a push
// service that can't be had here. Only the members the app calls are here. The token is made
// locally (a random UUID) and kept in this app's own preferences until deleteInstanceId().
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {

    // Set by FirebaseInitProvider when the app starts.
    static Context sContext;

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * The current token. When there is none yet, one is made and the app's
     * FirebaseInstanceIdService is started with INSTANCE_ID_EVENT, so its onTokenRefresh() runs.
     */
    public String getToken() {
        SharedPreferences prefs = prefs();
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).apply();
            sContext.startService(new Intent(FirebaseInstanceIdService.ACTION_INSTANCE_ID_EVENT)
                    .setPackage(sContext.getPackageName()));
        }
        return token;
    }

    /**
     * Drops the token; the next getToken() makes a new one.
     */
    public void deleteInstanceId() throws IOException {
        prefs().edit().remove("token").commit();
    }

    private static SharedPreferences prefs() {
        return sContext.getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE);
    }
}
