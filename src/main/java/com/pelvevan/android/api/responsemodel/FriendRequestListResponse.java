package com.pelvevan.android.api.responsemodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of the change request list: one FriendRequestItem per change request sent to the user.
 */
public class FriendRequestListResponse {

    @Expose
    @SerializedName("data")
    private List<FriendRequestItem> data;

    public List<FriendRequestItem> getData() {
        return data;
    }

    /**
     * is_updated is "1" once the change has been applied, so the request can be reverted.
     */
    public class FriendRequestItem {

        @Expose
        @SerializedName("request_id")
        private String requestId;
        @Expose
        @SerializedName("request_msg")
        private String requestMsg;
        @Expose
        @SerializedName("is_updated")
        private String isUpdated;
        @Expose
        @SerializedName("from_user")
        private RequestDetailsResponse.FromUser fromUser;

        public String getRequestId() {
            return requestId;
        }

        public String getRequestMsg() {
            return requestMsg;
        }

        public String getIsUpdated() {
            return isUpdated;
        }

        public RequestDetailsResponse.FromUser getFromUser() {
            return fromUser;
        }
    }
}
