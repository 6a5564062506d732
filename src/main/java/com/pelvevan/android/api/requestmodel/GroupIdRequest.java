/*
 * Request body holding one group id under the JSON key "group_id", the same JSON shape as
 * GroupRequest.
 */
package com.pelvevan.android.api.requestmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GroupIdRequest {
    @Expose
    @SerializedName("group_id")
    public String groupId;

    public GroupIdRequest() {
        // Default constructor
    }

    public GroupIdRequest(String groupId) {
        this.groupId = groupId;
    }
}
