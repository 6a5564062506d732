// A stand-in of Twitter Kit for this build: Twitter is a sign-in and social service that can't be
// had here. Only the members the app calls are here.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

/**
 * Signs a user in. There is no Twitter sign-in here: authorize() answers at once with the active
 * session a run or test handed to TwitterCore's session manager, or with a failure when there is
 * none.
 */
public class TwitterAuthClient {

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
        if (session != null) {
            callback.success(new Result<>(session));
        } else {
            callback.failure(new TwitterException("Twitter sign-in is not available in this build"));
        }
    }

    /**
     * The stand-in starts no sign-in screen, so no result is its own: nothing to do.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
