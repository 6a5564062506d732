/*
 * Request body with a single group id under "group_id", the same JSON shape as GroupIdRequest.
 */
package com.pelvevan.android.api.requestmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GroupRequest {
    @Expose
    @SerializedName("group_id")
    public String groupId;

    public GroupRequest() {
        // Default constructor
    }

    public GroupRequest(String groupId) {
        this.groupId = groupId;
    }
}
