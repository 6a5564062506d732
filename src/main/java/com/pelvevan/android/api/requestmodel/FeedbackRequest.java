/*
 * Request body pairing a feedback text with the sending user's id, serialized by Gson as
 * "feedback" and "user_id".
 */
package com.pelvevan.android.api.requestmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FeedbackRequest {
    @Expose
    @SerializedName("feedback")
    public String feedback;

    @Expose
    @SerializedName("user_id")
    public String userId;

    public FeedbackRequest() {
        // Required default constructor
    }

    public FeedbackRequest(String feedback, String userId) {
        this.feedback = feedback;
        this.userId = userId;
    }
}
