/*
 * Declares a Retrofit call posting a SignUpRequest body to "registration" and returning a JSON
 * object.
 */
package com.pelvevan.android.api.services;

import com.google.gson.JsonObject;
import com.pelvevan.android.api.requestmodel.SignUpRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface RegistrationService {

    @POST("registration")
    Call<JsonObject> registration(@Body SignUpRequest request);
}
