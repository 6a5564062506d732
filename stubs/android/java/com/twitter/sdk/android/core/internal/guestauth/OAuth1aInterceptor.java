// A stand-in of Twitter Kit for this build: Twitter is a sign-in and social service that can't be
// had here. Only the members the app calls are here.
package com.twitter.sdk.android.core.internal.guestauth;

import com.twitter.sdk.android.core.Session;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Would sign each request with the user session's OAuth 1.0a token. There is no Twitter server in
 * this build, so the stand-in sends the request as it is.
 */
public class OAuth1aInterceptor implements Interceptor {

    public OAuth1aInterceptor(Session<? extends TwitterAuthToken> session, TwitterAuthConfig authConfig) {
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
