/*
 * Declares two Retrofit feedback calls: the anonymous one sends a single form-encoded "feedback"
 * field, while the other posts a FeedbackRequest body to "feedback"; both return
 * StatusMessageResponse.
 */
package com.pelvevan.android.api.services;

import com.pelvevan.android.api.requestmodel.FeedbackRequest;
import com.pelvevan.android.api.responsemodel.StatusMessageResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface FeedbackService {

    @FormUrlEncoded
    @POST("feedback_anonymous")
    Call<StatusMessageResponse> sendFeedbackAnonymous(@Field("feedback") String feedback);

    @POST("feedback")
    Call<StatusMessageResponse> sendFeedback(@Body FeedbackRequest request);
}
