/*
 * Declares a Retrofit call posting a UserUpdateRequest body to "my_change_request" and returning
 * the reply as a JSON object.
 */
package com.pelvevan.android.api.services;

import com.google.gson.JsonObject;
import com.pelvevan.android.api.requestmodel.UserUpdateRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface MyChangeRequestService {

    @POST("my_change_request")
    Call<JsonObject> myChangeRequest(@Body UserUpdateRequest request);
}
