/*
 * Request body naming the granting user, the receiving user, a user group and the permission ids
 * involved, with the ids written as a JSON array.
 */
package com.pelvevan.android.api.requestmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class PermissionGrantRequest {

    @Expose
    @SerializedName("from_user_id")
    public String fromUserId;
    /**
     * The list goes out under the singular key permission_id. The constructor stores the caller's
     * list itself, so changes made to it before serialization appear in the JSON.
     */
    @Expose
    @SerializedName("permission_id")
    public List<String> permissionIds = new ArrayList<>();
    @Expose
    @SerializedName("to_user_id")
    public String toUserId;
    @Expose
    @SerializedName("user_group_id")
    public String userGroupId;

    public PermissionGrantRequest() {
    }

    public PermissionGrantRequest(String fromUserId, List<String> permissionIds, String toUserId, String userGroupId) {
        this.fromUserId = fromUserId;
        this.permissionIds = permissionIds;
        this.toUserId = toUserId;
        this.userGroupId = userGroupId;
    }
}
