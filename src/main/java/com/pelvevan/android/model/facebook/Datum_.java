package com.pelvevan.android.model.facebook;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One like: the name of the user who liked the post.
 */
public class Datum_ {

    @Expose
    @SerializedName("name")
    private String name;

    public String getName() {
        return name;
    }
}
