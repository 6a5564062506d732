// A stand-in of Twitter Kit for this build: Twitter is a sign-in and social service that can't be
// had here. Only the members the app calls are here.
package com.twitter.sdk.android.core;

public class Result<T> {

    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
