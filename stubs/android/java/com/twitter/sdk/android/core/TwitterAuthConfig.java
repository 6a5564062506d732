// A stand-in of Twitter Kit for this build: Twitter is a sign-in and social service that can't be
// had here. Only the members the app calls are here.
package com.twitter.sdk.android.core;

/**
 * The app's consumer key and secret. The stand-in signs nothing, so it holds none.
 */
public class TwitterAuthConfig {
}
