/*
 * Declares a Retrofit call posting a UsernameRequest body to "verify_username" and returning a
 * JSON object.
 */
package com.pelvevan.android.api.services;

import com.google.gson.JsonObject;
import com.pelvevan.android.api.requestmodel.UsernameRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface VerifyUserNameService {

    @POST("verify_username")
    Call<JsonObject> verifyUserName(@Body UsernameRequest request);
}
