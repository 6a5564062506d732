package com.pelvevan.android.fcm;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.pelvevan.android.util.PrefsManager;

/**
 * Keeps the latest messaging token in preferences so other code can read it under
 * "FirebaseCloudMessagingToken".
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    /**
     * Called when instance Id token is created or the token is refreshed
     */
    @Override
    public void onTokenRefresh() {

        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("MyFirebaseIIDService", "Refreshed token: " + refreshedToken);

        // save firebase cloud messaging token
        saveToken(refreshedToken);

    }

    private void saveToken(String token) {
        // Overwrites any token saved earlier, so only the most recent one is kept.
        PrefsManager.getInstance(MyFirebaseInstanceIDService.this).putString("FirebaseCloudMessagingToken", token);
    }
}
