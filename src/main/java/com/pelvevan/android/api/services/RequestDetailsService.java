/*
 * Declares a Retrofit call posting a RequestIdRequest body to "request_details" and returning a
 * JSON object.
 */
package com.pelvevan.android.api.services;

import com.google.gson.JsonObject;
import com.pelvevan.android.api.requestmodel.RequestIdRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface RequestDetailsService {

    @POST("request_details")
    Call<JsonObject> requestDetails(@Body RequestIdRequest request);
}
