// A stand-in of Twitter Kit for this build: Twitter is a sign-in and social service that can't be
// had here. Only the members the app calls are here.
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.core.services.StatusesService;

/**
 * The API of one user session. The stand-in calls no server, so the session is not kept.
 */
public class TwitterApiClient {

    public TwitterApiClient(TwitterSession session) {
    }

    public StatusesService getStatusesService() {
        return new StatusesService();
    }
}
