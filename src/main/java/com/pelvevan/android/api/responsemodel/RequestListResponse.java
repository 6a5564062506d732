package com.pelvevan.android.api.responsemodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of the background request list: the requests still waiting to be applied on the device.
 */
public class RequestListResponse {

    @Expose
    @SerializedName("data")
    private List<RequestItem> data;

    public List<RequestItem> getData() {
        return data;
    }

    /**
     * request_type "6" is a friend whose contact is to be added and "2" a change request.
     */
    public class RequestItem {

        @Expose
        @SerializedName("request_type")
        private String requestType;
        @Expose
        @SerializedName("from_user_id")
        private String fromUserId;
        @Expose
        @SerializedName("request_id")
        private String requestId;

        public String getRequestType() {
            return requestType;
        }

        public String getFromUserId() {
            return fromUserId;
        }

        public String getRequestId() {
            return requestId;
        }
    }
}
