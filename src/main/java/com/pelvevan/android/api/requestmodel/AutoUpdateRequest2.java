/*
 * Request body that Gson writes as a JSON object holding a user id and the auto-update setting,
 * which goes out as a JSON string rather than a boolean.
 */
package com.pelvevan.android.api.requestmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AutoUpdateRequest2 {

    @Expose
    @SerializedName("is_auto_update_on")
    public String autoUpdateOn;
    @Expose
    @SerializedName("user_id")
    public String userId;

    public AutoUpdateRequest2() {
    }

    public AutoUpdateRequest2(String autoUpdateOn, String userId) {
        this.autoUpdateOn = autoUpdateOn;
        this.userId = userId;
    }
}
