package com.pelvevan.android.model.facebook;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The likes edge of a post: one Datum_ per user who liked it.
 */
public class Likes {

    @Expose
    @SerializedName("data")
    private List<Datum_> data;

    public List<Datum_> getData() {
        return data;
    }
}
