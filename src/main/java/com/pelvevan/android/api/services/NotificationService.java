/*
 * Declares a Retrofit call posting a NotificationSettingRequest body to "notification" and
 * returning the reply as a JSON object.
 */
package com.pelvevan.android.api.services;

import com.google.gson.JsonObject;
import com.pelvevan.android.api.requestmodel.NotificationSettingRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface NotificationService {

    @POST("notification")
    Call<JsonObject> notification(@Body NotificationSettingRequest request);
}
