/*
 * Resets the app's Firebase instance ID and tells a caller once a token has been asked for again.
 * deleteTokenAndNotify deletes the instance ID and clears the PrefsManager store on a background
 * thread. It then chains, on the main thread, into refreshTokenAndNotify, which requests a token
 * in the background and finally calls the optional TokenCallback on the main thread.
 */
package com.pelvevan.android.fcm;

import android.content.Context;
import android.os.AsyncTask;

import com.google.firebase.iid.FirebaseInstanceId;
import com.pelvevan.android.util.PrefsManager;

import java.io.IOException;

public class FirebaseTokenManager {


    public static void deleteTokenAndNotify(final Context context, final TokenCallback callback) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // The preferences are cleared only if deleting the instance ID did not throw;
                    // on an IOException both are skipped, but the refresh and callback still
                    // follow.
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                    /* using try catch block bcz throws IO_EXCEPTION*/
                    PrefsManager.getInstance(context).clear();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                refreshTokenAndNotify(callback);
            }
        }.execute();
    }

    public static void refreshTokenAndNotify(final TokenCallback callback) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // The returned token is not used here; the call is made only for its effect before
                // the callback runs.
                FirebaseInstanceId.getInstance().getToken();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // A null callback is allowed and simply means no one is notified.
                if(callback!=null){
                    callback.onComplete();
                }
            }
        }.execute();
    }

    /**
     * Callback used after new token has been generated.
     */
    public interface TokenCallback {
        void onComplete();
    }
}
