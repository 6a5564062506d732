// A stand-in of Twitter Kit for this build: Twitter is a sign-in and social service that can't be
// had here. Only the members the app calls are here.
package com.twitter.sdk.android.core.services;

import com.twitter.sdk.android.core.models.Tweet;

import java.io.IOException;

import okhttp3.Request;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Statuses API. There is no Twitter server in this build: the calls post nothing and answer with
 * a failure.
 */
public class StatusesService {

    public Call<Tweet> update(String status, Long inReplyToStatusId, Boolean possiblySensitive, Double latitude,
                              Double longitude, String placeId, Boolean displayCoordinates, Boolean trimUser,
                              String mediaIds) {
        return new NotServedCall<>();
    }

    /**
     * A call that fails at once, as a call to an unreachable server would.
     */
    private static class NotServedCall<T> implements Call<T> {

        private boolean executed;
        private boolean canceled;

        @Override
        public Response<T> execute() throws IOException {
            executed = true;
            throw notServed();
        }

        @Override
        public void enqueue(Callback<T> callback) {
            executed = true;
            callback.onFailure(this, notServed());
        }

        private IOException notServed() {
            return new IOException("Twitter is not available in this build");
        }

        @Override
        public boolean isExecuted() {
            return executed;
        }

        @Override
        public void cancel() {
            canceled = true;
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        @Override
        public Call<T> clone() {
            return new NotServedCall<>();
        }

        @Override
        public Request request() {
            return new Request.Builder().url("https://api.twitter.com/1.1/statuses/update.json").build();
        }
    }
}
