/*
 * Single-field body producing the same one-key user_id JSON object as UserIdPayload and
 * UserIdQuery.
 */
package com.pelvevan.android.api.requestmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserIdRequest2 {

    @Expose
    @SerializedName("user_id")
    public String userId;

    public UserIdRequest2() {
    }

    public UserIdRequest2(String userId) {
        this.userId = userId;
    }
}
