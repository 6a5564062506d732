/*
 * Request body holding only a user id, which Gson writes as a JSON object under the key user_id.
 */
package com.pelvevan.android.api.requestmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserIdPayload {

    @Expose
    @SerializedName("user_id")
    public String userId;

    public UserIdPayload() {
    }

    public UserIdPayload(String userId) {
        this.userId = userId;
    }
}
