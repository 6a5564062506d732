// A stand-in of Twitter Kit for this build: Twitter is a sign-in and social service that can't be
// had here. Only the members the app calls are here.
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.core.internal.oauth.GuestAuthToken;

/**
 * A session with no user, for the guest API.
 */
public class GuestSession extends Session<GuestAuthToken> {

    public GuestSession(GuestAuthToken authToken) {
        super(authToken, 0);
    }
}
