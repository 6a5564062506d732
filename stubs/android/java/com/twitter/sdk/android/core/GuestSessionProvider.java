// A stand-in of Twitter Kit for this build: Twitter is a sign-in and social service that can't be
// had here. Only the members the app calls are here.
package com.twitter.sdk.android.core;

/**
 * Gives the guest session to use, and a new one when the server rejected the old one (null when
 * it can't).
 */
public interface GuestSessionProvider {

    GuestSession getCurrentSession();

    GuestSession refreshCurrentSession(GuestSession expiredSession);
}
