// A stand-in of Twitter Kit (tweet-ui) for this build: Twitter is a sign-in and social service
// that can't be had here. Only the members the app calls are here.
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.models.Tweet;

/**
 * The tweets of one user, by screen name.
 */
public class UserTimeline implements Timeline<Tweet> {

    final String screenName;
    final Integer maxItemsPerRequest;
    final Boolean includeReplies;
    final Boolean includeRetweets;

    UserTimeline(String screenName, Integer maxItemsPerRequest, Boolean includeReplies, Boolean includeRetweets) {
        this.screenName = screenName;
        this.maxItemsPerRequest = maxItemsPerRequest;
        this.includeReplies = includeReplies;
        this.includeRetweets = includeRetweets;
    }

    public static class Builder {

        private String screenName;
        private Integer maxItemsPerRequest;
        private Boolean includeReplies;
        private Boolean includeRetweets;

        public Builder screenName(String screenName) {
            this.screenName = screenName;
            return this;
        }

        public Builder maxItemsPerRequest(Integer maxItemsPerRequest) {
            this.maxItemsPerRequest = maxItemsPerRequest;
            return this;
        }

        public Builder includeReplies(Boolean includeReplies) {
            this.includeReplies = includeReplies;
            return this;
        }

        public Builder includeRetweets(Boolean includeRetweets) {
            this.includeRetweets = includeRetweets;
            return this;
        }

        public UserTimeline build() {
            return new UserTimeline(screenName, maxItemsPerRequest, includeReplies, includeRetweets);
        }
    }
}
