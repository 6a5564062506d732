// A stand-in of Twitter Kit (tweet-ui) for this build: Twitter is a sign-in and social service
// that can't be had here. Only the members the app calls are here.
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

import java.util.ArrayList;
import java.util.List;

/**
 * ListView adapter of a tweet timeline: it loads the timeline when it is made and on refresh(),
 * and shows each tweet's text in a plain row.
 */
public class TweetTimelineListAdapter extends BaseAdapter {

    private final Timeline<Tweet> timeline;
    private List<Tweet> tweets = new ArrayList<>();

    TweetTimelineListAdapter(Timeline<Tweet> timeline) {
        this.timeline = timeline;
        refresh(null);
    }

    /**
     * Loads the timeline anew; the callback, when given, hears the result.
     */
    public void refresh(final Callback<TimelineResult<Tweet>> callback) {
        timeline.load(new Callback<TimelineResult<Tweet>>() {
            @Override
            public void success(Result<TimelineResult<Tweet>> result) {
                tweets = result.data.items;
                notifyDataSetChanged();
                if (callback != null) {
                    callback.success(result);
                }
            }

            @Override
            public void failure(TwitterException exception) {
                if (callback != null) {
                    callback.failure(exception);
                }
            }
        });
    }

    @Override
    public int getCount() {
        return tweets.size();
    }

    @Override
    public Tweet getItem(int position) {
        return tweets.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
        row.setText(getItem(position).text);
        return row;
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
         * The stand-in's rows are plain text, so the style is not used.
         */
        public Builder setViewStyle(int styleResId) {
            return this;
        }

        public TweetTimelineListAdapter build() {
            return new TweetTimelineListAdapter(timeline);
        }
    }
}
