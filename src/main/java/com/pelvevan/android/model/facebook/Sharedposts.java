package com.pelvevan.android.model.facebook;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The sharedposts edge of a post; only the number of shares is read.
 */
public class Sharedposts {

    @Expose
    @SerializedName("data")
    private List<Object> data;

    public List<Object> getData() {
        return data;
    }
}
