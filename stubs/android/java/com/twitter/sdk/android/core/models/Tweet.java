// A stand-in of Twitter Kit for this build: Twitter is a sign-in and social service that can't be
// had here. Only the members the app calls are here, and what the timeline shows.
package com.twitter.sdk.android.core.models;

/**
 * A tweet: its id, its text and the tweet it replies to (null when none).
 */
public class Tweet {

    public final long id;
    public final String text;
    public final Long inReplyToStatusId;

    public Tweet(long id, String text, Long inReplyToStatusId) {
        this.id = id;
        this.text = text;
        this.inReplyToStatusId = inReplyToStatusId;
    }
}
