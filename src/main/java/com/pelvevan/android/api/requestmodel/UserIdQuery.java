/*
 * Single-field body with just a user id under user_id, giving the same JSON shape as
 * UserIdPayload.
 */
package com.pelvevan.android.api.requestmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserIdQuery {

    @Expose
    @SerializedName("user_id")
    public String userId;

    public UserIdQuery() {
    }

    public UserIdQuery(String userId) {
        this.userId = userId;
    }
}
