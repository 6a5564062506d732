/*
 * Builds the OkHttp client used for API calls: a disk cache under the app's cache directory,
 * 60-second connect, write and read timeouts, and an interceptor that adds authorization. For each
 * request, the interceptor reads the stored login JSON from PrefsManager under the key
 * "LoginResponse". When that value is non-empty, it parses the JSON with Gson into a LoginResponse
 * and adds an Authorization header made from the token type and access token. Because the check
 * runs on every request, logging in or out takes effect on the next call without rebuilding the
 * client.
 */
package com.pelvevan.android.api;

import android.app.Application;

import com.google.gson.Gson;
import com.pelvevan.android.api.responsemodel.LoginResponse;
import com.pelvevan.android.util.PrefsManager;
import com.pelvevan.android.util.TagLogger;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Factory to build OkHttpClient instance
 */
public class OkHttpClientFactory {
    private OkHttpClientFactory() {
        // supress
    }

    private static final Class logClass=OkHttpClientFactory.class;

    public static OkHttpClient createOkHttpClient(final Application application) {
        // Install an HTTP cache in the application cache directory.
        File cacheDir = new File(application.getCacheDir(), "http");
        // Caps the cache at 50 * 1024 * 1024 = 52,428,800 bytes in the "http" subdirectory.
        Cache cache = new Cache(cacheDir, 50 * 1024 * 1024);

        final OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .cache(cache)
                ;
        builder.connectTimeout(60,TimeUnit.SECONDS)
                                .writeTimeout(60, TimeUnit.SECONDS)
                                .readTimeout(60, TimeUnit.SECONDS);
        builder.addInterceptor(new Interceptor() {

            @Override
            public Response intercept(Chain chain) throws IOException {
                final Request.Builder requestBuilder = chain.request().newBuilder();

                // Any non-empty stored value counts as logged in; nothing here checks whether the
                // token has expired.
                if (isLoggedIn(application)) {
                    requestBuilder.addHeader("Authorization", buildAuthHeader(application));
                    new TagLogger(logClass).info("Authorization header added");
                }

               // proceed passes the rebuilt request on down the chain. Requests made while logged
               // out go out unchanged.
               return chain.proceed(requestBuilder.build());
            }
        });
        return builder.build();
    }

    /**
     * Parses the stored JSON twice, once for each part. A token type "Bearer" and an access token
     * "abc" give the header value "Bearer abc".
     */
    private static String buildAuthHeader(Application application){
        return extractTokenType(PrefsManager.getInstance(application).getString("LoginResponse"))
                + " " + extractAccessToken(PrefsManager.getInstance(application).getString("LoginResponse"));
    }

    private static String extractAccessToken(String j){
        LoginResponse loginResponse= new Gson().fromJson(j,LoginResponse.class);
        return loginResponse.getAccessToken();
    }
    private static boolean isLoggedIn(Application application){
        String loginResponse = PrefsManager.getInstance(application)
                .getString("LoginResponse");

        // Calls equals on the stored value, so getString must return a non-null string for this
        // check to work.
        return !loginResponse.equals("");
    }
    private static String extractTokenType(String j){
        LoginResponse loginResponse= new Gson().fromJson(j,LoginResponse.class);
        return loginResponse.getTokenType();
    }
}
