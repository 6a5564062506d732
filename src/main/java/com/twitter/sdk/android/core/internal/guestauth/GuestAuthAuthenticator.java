/*
 * Lets OkHttp recover from authentication challenges on guest requests: given a failed response,
 * it rebuilds the guest session from the failed request's headers, asks the session provider to
 * refresh it, and returns a copy of the request carrying the new token's headers. Returning null
 * tells OkHttp to stop and deliver the failure, which happens on a second attempt or when no fresh
 * token is obtained.
 */
package com.twitter.sdk.android.core.internal.guestauth;

import com.twitter.sdk.android.core.GuestSession;
import com.twitter.sdk.android.core.GuestSessionProvider;
import com.twitter.sdk.android.core.internal.oauth.GuestAuthToken;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

public class GuestAuthAuthenticator implements Authenticator
{
    final GuestSessionProvider sessionManager;
    
    public GuestAuthAuthenticator(final GuestSessionProvider sessionManager) {
        this.sessionManager = sessionManager;
    }
    
    @Override
    public Request authenticate(final Route route, final Response response) throws IOException {
        return this.retryWithAuth(response);
    }
    
    Request retryWithAuth(final Response response) {
        if (this.isRetryAllowed(response)) {
            // The session rebuilt from the failed request, possibly null, is handed to the
            // provider, and only a non-null token from the returned session yields a retry.
            final GuestSession session = this.sessionManager.refreshCurrentSession(this.getSessionFromResponse(response));
            GuestAuthToken token;
            if (session == null) {
                token = null;
            }
            else {
                token = session.getAuthToken();
            }
            if (token != null) {
                return this.withAuthHeaders(response.request(), token);
            }
        }
        return null;
    }
    
    GuestSession getSessionFromResponse(final Response response) {
        final Headers headers = response.request().headers();
        final String value = headers.get("Authorization");
        final String value2 = headers.get("x-guest-token");
        GuestSession guestSession;
        if (value != null && value2 != null) {
            // Only a lower-case "bearer " prefix is stripped and the type is fixed as bearer; e.g.
            // Authorization "bearer abc" with x-guest-token "123" gives token type bearer, access
            // token abc and guest token 123.
            guestSession = new GuestSession(new GuestAuthToken("bearer", value.replace("bearer ", ""), value2));
        }
        else {
            guestSession = null;
        }
        return guestSession;
    }
    
    // a retry is only allowed when the response has no prior response
    boolean isRetryAllowed(final Response response) {
        // Counts the response chain: a first failure gives n = 1 and is retried, while the failure
        // of that retry has one prior response, so n = 2 and no further retry happens.
        int n = 1;
        Response priorResponse = response;
        while ((priorResponse = priorResponse.priorResponse()) != null) {
            n++;
        }
        return n < 2;
    }
    
    Request withAuthHeaders(final Request request, final GuestAuthToken guestAuthToken) {
        final Request.Builder newBuilder = request.newBuilder();
        GuestAuthInterceptor.addAuthHeaders(newBuilder, guestAuthToken);
        return newBuilder.build();
    }
}
