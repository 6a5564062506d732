// A stand-in of Twitter Kit (tweet-ui) for this build: Twitter is a sign-in and social service
// that can't be had here. Only the members the app calls are here, and the load that the adapter
// makes.
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.Callback;

/**
 * A source of items shown by a timeline adapter.
 */
public interface Timeline<T> {

    /**
     * Answers the newest items.
     */
    void load(Callback<TimelineResult<T>> callback);
}
