package com.pelvevan.android.model.facebook;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One profile tagged in a post's story.
 */
public class StoryTag {

    @Expose
    @SerializedName("id")
    private String id;

    public String getId() {
        return id;
    }
}
