/*
 * Request body holding a single request id, which Gson writes as a JSON object under the key
 * request_id.
 */
package com.pelvevan.android.api.requestmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RequestIdRequest {

    @Expose
    @SerializedName("request_id")
    public String requestId;

    public RequestIdRequest() {
    }

    public RequestIdRequest(String requestId) {
        this.requestId = requestId;
    }
}
