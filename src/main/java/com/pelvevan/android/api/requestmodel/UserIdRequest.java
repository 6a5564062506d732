/*
 * Request body holding only a user id, sent under the JSON key "user_id".
 */
package com.pelvevan.android.api.requestmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserIdRequest {
    @Expose
    @SerializedName("user_id")
    public String userId;

    public UserIdRequest() {
        // Required default constructor
    }

    public UserIdRequest(String userId) {
        this.userId = userId;
    }
}
