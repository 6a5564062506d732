package com.pelvevan.android.api.responsemodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of the user lookup when the user shares details with the asker (data.is_sender not "0"):
 * data carries the shared phones, emails and addresses.
 */
public class SearchUserDetailsWithDetailsResponse {

    @Expose
    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }
}
