/*
 * Request body carrying "from_user_id", "to_user_id" and "delete_contact", all as strings. It is
 * built either empty, for Gson, or through the three-argument constructor in that order.
 */
package com.pelvevan.android.api.requestmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeleteFriendRequest {
    @Expose
    @SerializedName("from_user_id")
    public String fromUserId;

    @Expose
    @SerializedName("to_user_id")
    public String toUserId;

    @Expose
    @SerializedName("delete_contact")
    public String deleteContact;

    public DeleteFriendRequest() {
        // Required default constructor
    }

    public DeleteFriendRequest(String fromUserId, String toUserId, String deleteContact) {
        this.fromUserId = fromUserId;
        this.toUserId = toUserId;
        this.deleteContact = deleteContact;
    }
}
