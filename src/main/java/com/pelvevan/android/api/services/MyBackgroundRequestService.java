/*
 * Declares a Retrofit call posting an AutoUpdateRequest body to "my_background_request" and
 * returning the reply as a JSON object.
 */
package com.pelvevan.android.api.services;

import com.google.gson.JsonObject;
import com.pelvevan.android.api.requestmodel.AutoUpdateRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface MyBackgroundRequestService {

    @POST("my_background_request")
    Call<JsonObject> myBackgroundRequest(@Body AutoUpdateRequest request);
}
