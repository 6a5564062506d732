// A stand-in of Twitter Kit (tweet-ui) for this build: Twitter is a sign-in and social service
// that can't be had here. Only the members the app calls are here, and the items it carries.
package com.twitter.sdk.android.tweetui;

import java.util.List;

/**
 * A page of timeline items, newest first.
 */
public class TimelineResult<T> {

    public final List<T> items;

    public TimelineResult(List<T> items) {
        this.items = items;
    }
}
