// A stand-in of Twitter Kit for this build: Twitter is a sign-in and social service that can't be
// had here. Only the members the app calls are here.
package com.twitter.sdk.android.core.internal.guestauth;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Network interceptor of the guest client. There is no Twitter server in this build, so the
 * stand-in sends the request as it is.
 */
public class GuestAuthNetworkInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
