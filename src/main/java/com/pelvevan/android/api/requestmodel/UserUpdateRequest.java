/*
 * Request body pairing a user id with an is_updated flag, both sent as JSON strings. The
 * constructor takes the id first, then the flag.
 */
package com.pelvevan.android.api.requestmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserUpdateRequest {

    @Expose
    @SerializedName("user_id")
    public String userId;
    @Expose
    @SerializedName("is_updated")
    public String isUpdated;

    public UserUpdateRequest() {
    }

    public UserUpdateRequest(String userId, String isUpdated) {
        this.userId = userId;
        this.isUpdated = isUpdated;
    }
}
