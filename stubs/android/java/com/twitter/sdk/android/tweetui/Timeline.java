// A stand-in of Twitter Kit (tweet-ui) for this build: Twitter is a sign-in and social service
// that can't be had here. Only the members the app calls are here.
package com.twitter.sdk.android.tweetui;

/**
 * A source of items shown by a timeline adapter.
 */
public interface Timeline<T> {
}
