/*
 * Request body that turns automatic updates on or off for a user, sent as "is_auto_update_on" and
 * "user_id". The flag is a string, not a boolean.
 */
package com.pelvevan.android.api.requestmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AutoUpdateRequest {
    @Expose
    @SerializedName("is_auto_update_on")
    public String isAutoUpdateOn;

    @Expose
    @SerializedName("user_id")
    public String userId;

    public AutoUpdateRequest() {
        // Required default constructor
    }

    public AutoUpdateRequest(String isUpdateOn, String userId) {
        this.isAutoUpdateOn = isUpdateOn;
        this.userId = userId;
    }
}
