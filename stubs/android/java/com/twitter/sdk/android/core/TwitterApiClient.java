// A stand-in of Twitter Kit for this build: Twitter is a sign-in and social service that can't be
// had here. Only the members the app calls are here.
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.core.services.StatusesService;

/**
 * The API of one user session: what it posts is kept as that user's.
 */
public class TwitterApiClient {

    private final TwitterSession session;

    public TwitterApiClient(TwitterSession session) {
        this.session = session;
    }

    public StatusesService getStatusesService() {
        return new StatusesService(session);
    }
}
