/*
 * Attaches the current guest token, if any, to each outgoing request, and exposes addAuthHeaders
 * so the authenticator writes the same two headers when it retries. Without a current session or
 * token the request passes through unchanged.
 */
package com.twitter.sdk.android.core.internal.guestauth;

import com.twitter.sdk.android.core.GuestSession;
import com.twitter.sdk.android.core.GuestSessionProvider;
import com.twitter.sdk.android.core.internal.oauth.GuestAuthToken;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class GuestAuthInterceptor implements Interceptor
{
    final GuestSessionProvider sessionManager;
    
    public GuestAuthInterceptor(final GuestSessionProvider sessionManager) {
        this.sessionManager = sessionManager;
    }
    
    static void addAuthHeaders(final Request.Builder builder, final GuestAuthToken guestAuthToken) {
        // header() replaces existing values, so a retry overwrites stale headers; a token of type
        // bearer with access token abc becomes "bearer abc", the form the authenticator parses
        // back.
        builder.header("Authorization", guestAuthToken.getTokenType() + " " + guestAuthToken.getAccessToken());
        builder.header("x-guest-token", guestAuthToken.getGuestToken());
    }
    
    @Override
    public Response intercept(final Chain chain) throws IOException {
        final Request request = chain.request();
        final GuestSession session = this.sessionManager.getCurrentSession();
        GuestAuthToken token;
        if (session == null) {
            token = null;
        }
        else {
            token = session.getAuthToken();
        }
        Response response;
        if (token != null) {
            final Request.Builder newBuilder = request.newBuilder();
            addAuthHeaders(newBuilder, token);
            response = chain.proceed(newBuilder.build());
        }
        else {
            response = chain.proceed(request);
        }
        return response;
    }
}
