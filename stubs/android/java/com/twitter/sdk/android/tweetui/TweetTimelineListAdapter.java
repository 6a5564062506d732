// A stand-in of Twitter Kit (tweet-ui) for this build: Twitter is a sign-in and social service
// that can't be had here. Only the members the app calls are here.
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

/**
 * ListView adapter of a tweet timeline. There is no Twitter server in this build: no tweets are
 * loaded, so the list stays empty and refresh() answers with a failure.
 */
public class TweetTimelineListAdapter extends BaseAdapter {

    private final Timeline<Tweet> timeline;

    TweetTimelineListAdapter(Timeline<Tweet> timeline) {
        this.timeline = timeline;
    }

    public void refresh(Callback<TimelineResult<Tweet>> callback) {
        callback.failure(new TwitterException("Twitter is not available in this build"));
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Tweet getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return convertView;
    }

    public static class Builder {

        private Timeline<Tweet> timeline;

        public Builder(Context context) {
        }

        public Builder setTimeline(Timeline<Tweet> timeline) {
            this.timeline = timeline;
            return this;
        }

        /**
         * Tweet views are not drawn by the stand-in, so the style is not used.
         */
        public Builder setViewStyle(int styleResId) {
            return this;
        }

        public TweetTimelineListAdapter build() {
            return new TweetTimelineListAdapter(timeline);
        }
    }
}
