/*
 * Builds OkHttp clients for two kinds of authentication over a caller-supplied SSL socket factory.
 * The guest variant pairs an interceptor that attaches the current guest token to every request
 * with an authenticator that refreshes that token when the server demands authentication, plus a
 * network interceptor. The user variant only adds an OAuth1aInterceptor built from the given
 * session and config.
 */
package com.twitter.sdk.android.core.internal.guestauth;

import com.twitter.sdk.android.core.GuestSessionProvider;
import com.twitter.sdk.android.core.Session;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;

import javax.net.ssl.SSLSocketFactory;

import okhttp3.OkHttpClient;

public class AuthClientFactory
{
    public static OkHttpClient createClient(final GuestSessionProvider sessionManager, final SSLSocketFactory sslSocketFactory) {
        return createClientBuilder(sessionManager, sslSocketFactory).build();
    }
    
    public static OkHttpClient.Builder createClientBuilder(final GuestSessionProvider sessionManager, final SSLSocketFactory sslSocketFactory) {
        return new OkHttpClient.Builder().sslSocketFactory(sslSocketFactory).authenticator(new GuestAuthAuthenticator(sessionManager)).addInterceptor(new GuestAuthInterceptor(sessionManager)).addNetworkInterceptor(new GuestAuthNetworkInterceptor());
    }
    
    public static OkHttpClient createClient(final Session<? extends TwitterAuthToken> session, final TwitterAuthConfig twitterAuthConfig, final SSLSocketFactory sslSocketFactory) {
        return createClientBuilder(session, twitterAuthConfig, sslSocketFactory).build();
    }
    
    public static OkHttpClient.Builder createClientBuilder(final Session<? extends TwitterAuthToken> session, final TwitterAuthConfig twitterAuthConfig, final SSLSocketFactory sslSocketFactory) {
        // A null session fails fast with IllegalArgumentException before any builder is created.
        if (session == null) {
            throw new IllegalArgumentException("Session must not be null.");
        }
        return new OkHttpClient.Builder().sslSocketFactory(sslSocketFactory).addInterceptor(new OAuth1aInterceptor(session, twitterAuthConfig));
    }
}
