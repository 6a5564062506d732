package com.pelvevan.android.api.responsemodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of the user lookup when the user shares nothing with the asker (data.is_sender "0"):
 * only the name and id fields of data are read.
 */
public class SearchUserDetailsWithoutDetailsResponse {

    @Expose
    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }
}
