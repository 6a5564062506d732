/*
 * Request body that identifies a request by id and carries two flags, "is_updated" and
 * "is_revert". Both flags are strings rather than booleans, so Gson writes them in quotes.
 */
package com.pelvevan.android.api.requestmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RequestStatusRequest {
    @Expose
    @SerializedName("request_id")
    public String requestId;

    @Expose
    @SerializedName("is_updated")
    public String isUpdated;

    @Expose
    @SerializedName("is_revert")
    public String isRevert;

    public RequestStatusRequest() {
        // Default constructor
    }

    public RequestStatusRequest(String requestId, String isUpdated, String isRevert) {
        this.requestId = requestId;
        this.isUpdated = isUpdated;
        this.isRevert = isRevert;
    }
}
