package com.pelvevan.android.api.responsemodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pelvevan.android.api.requestmodel.Datum;

import java.util.List;

/**
 * Reply of the group list: one Datum per group of the user.
 */
public class UserListResponse {

    @Expose
    @SerializedName("data")
    private List<Datum> data;

    public List<Datum> getData() {
        return data;
    }
}
