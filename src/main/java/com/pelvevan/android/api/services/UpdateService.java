/*
 * Declares a Retrofit call posting a RequestStatusRequest body to "update" and returning a JSON
 * object.
 */
package com.pelvevan.android.api.services;

import com.google.gson.JsonObject;
import com.pelvevan.android.api.requestmodel.RequestStatusRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface UpdateService {

    @POST("update")
    Call<JsonObject> update(@Body RequestStatusRequest request);
}
