/*
 * Gson model of one post from a Graph feed reply, with getters only and no setters. Gson fills the
 * fields by their serialized names, and @Expose keeps them in when the parser takes only exposed
 * fields. Nested edges map to Likes, Comments and Sharedposts, and tagged profiles map to
 * StoryTag.
 */
package com.pelvevan.android.model.facebook;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One feed post. Fields the request did not select, or the post does not have, stay null.
 */
public class Datum {

    @Expose
    @SerializedName("id")
    private String id;
    @Expose
    @SerializedName("message")
    private String message;
    @Expose
    @SerializedName("description")
    private String description;
    /**
     * Kept as the raw string from the reply; no date parsing happens here.
     */
    @Expose
    @SerializedName("created_time")
    private String createdTime;
    @Expose
    @SerializedName("full_picture")
    private String fullPicture;
    @Expose
    @SerializedName("link")
    private String link;
    @Expose
    @SerializedName("type")
    private String type;
    @Expose
    @SerializedName("name")
    private String name;
    /**
     * Each edge arrives as an object wrapping a data list, so it maps to a wrapper type rather
     * than straight to a list.
     */
    @Expose
    @SerializedName("likes")
    private Likes likes;
    @Expose
    @SerializedName("comments")
    private Comments comments;
    @Expose
    @SerializedName("sharedposts")
    private Sharedposts sharedposts;
    /**
     * A plain list, unlike the edges, because story_tags arrives as a bare array.
     */
    @Expose
    @SerializedName("story_tags")
    private List<StoryTag> storyTags;

    public String getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public String getDescription() {
        return description;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public String getFullPicture() {
        return fullPicture;
    }

    public String getLink() {
        return link;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public Likes getLikes() {
        return likes;
    }

    public Comments getComments() {
        return comments;
    }

    public Sharedposts getSharedposts() {
        return sharedposts;
    }

    public List<StoryTag> getStoryTags() {
        return storyTags;
    }
}
