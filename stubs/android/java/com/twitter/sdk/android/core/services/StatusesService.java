// A stand-in of Twitter Kit for this build: Twitter is a sign-in and social service that can't be
// had here. Only the members the app calls are here, and the timeline that UserTimeline reads.
package com.twitter.sdk.android.core.services;

import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.Tweet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Request;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Statuses API. There is no Twitter server in this build: the tweets are kept in memory, by the
 * screen name of the session's user who posted them, for as long as the process lives.
 */
public class StatusesService {

    private static final Map<String, List<Tweet>> TWEETS = new HashMap<>();
    private static long lastId;

    private final TwitterSession session;

    public StatusesService(TwitterSession session) {
        this.session = session;
    }

    /**
     * Keeps the status as a tweet of the session's user and answers it. An in-reply-to id that
     * names no kept tweet is dropped, as Twitter does; the other arguments are not used.
     */
    public Call<Tweet> update(String status, Long inReplyToStatusId, Boolean possiblySensitive, Double latitude,
                              Double longitude, String placeId, Boolean displayCoordinates, Boolean trimUser,
                              String mediaIds) {
        synchronized (TWEETS) {
            Long replyTo = null;
            for (List<Tweet> tweets : TWEETS.values()) {
                for (Tweet tweet : tweets) {
                    if (inReplyToStatusId != null && tweet.id == inReplyToStatusId) {
                        replyTo = inReplyToStatusId;
                    }
                }
            }
            Tweet tweet = new Tweet(++lastId, status, replyTo);
            List<Tweet> tweets = TWEETS.get(session.getUserName());
            if (tweets == null) {
                tweets = new ArrayList<>();
                TWEETS.put(session.getUserName(), tweets);
            }
            tweets.add(0, tweet);
            return new AnsweredCall<>(tweet, "statuses/update.json");
        }
    }

    /**
     * The tweets kept for the screen name, newest first, at most count of them; replies only when
     * asked for.
     */
    public Call<List<Tweet>> userTimeline(String screenName, Integer count, Boolean includeReplies) {
        synchronized (TWEETS) {
            List<Tweet> timeline = new ArrayList<>();
            List<Tweet> tweets = TWEETS.get(screenName);
            if (tweets != null) {
                for (Tweet tweet : tweets) {
                    if ((count == null || timeline.size() < count)
                            && (tweet.inReplyToStatusId == null || Boolean.TRUE.equals(includeReplies))) {
                        timeline.add(tweet);
                    }
                }
            }
            return new AnsweredCall<>(timeline, "statuses/user_timeline.json?screen_name=" + screenName);
        }
    }

    /**
     * A call whose answer is already known; enqueue() hands it to the callback on the main
     * thread, as a reply from a server would arrive.
     */
    private static class AnsweredCall<T> implements Call<T> {

        private final T answer;
        private final String path;
        private boolean executed;
        private boolean canceled;

        AnsweredCall(T answer, String path) {
            this.answer = answer;
            this.path = path;
        }

        @Override
        public Response<T> execute() throws IOException {
            executed = true;
            return Response.success(answer);
        }

        @Override
        public void enqueue(final Callback<T> callback) {
            executed = true;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onResponse(AnsweredCall.this, Response.success(answer));
                }
            });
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
            return new AnsweredCall<>(answer, path);
        }

        @Override
        public Request request() {
            return new Request.Builder().url("https://api.twitter.com/1.1/" + path).build();
        }
    }
}
