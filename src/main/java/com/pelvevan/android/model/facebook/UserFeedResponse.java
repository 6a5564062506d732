package com.pelvevan.android.model.facebook;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the Graph reply to a "feed{...}" field request: {"feed":{"data":[...]}}.
 */
public class UserFeedResponse {

    @Expose
    @SerializedName("feed")
    private Feed feed;

    public Feed getFeed() {
        return feed;
    }
}
