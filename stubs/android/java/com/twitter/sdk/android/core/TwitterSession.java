// A stand-in of Twitter Kit for this build: Twitter is a sign-in and social service that can't be
// had here. Only the members the app calls are here.
package com.twitter.sdk.android.core;

/**
 * A signed-in user: the token, the user id and the screen name.
 */
public class TwitterSession extends Session<TwitterAuthToken> {

    private final String userName;

    public TwitterSession(TwitterAuthToken authToken, long userId, String userName) {
        super(authToken, userId);
        this.userName = userName;
    }

    public long getUserId() {
        return getId();
    }

    public String getUserName() {
        return userName;
    }
}
