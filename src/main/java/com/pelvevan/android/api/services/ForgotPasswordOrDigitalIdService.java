/*
 * Declares two Retrofit recovery calls: "forgot_password" takes an EmailRequest body, while
 * "forgot_digital_id" sends the email as a form-encoded field; both return JSON objects.
 */
package com.pelvevan.android.api.services;

import com.google.gson.JsonObject;
import com.pelvevan.android.api.requestmodel.EmailRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ForgotPasswordOrDigitalIdService {

    @POST("forgot_password")
    Call<JsonObject> forgotPassword(@Body EmailRequest request);

    @FormUrlEncoded
    @POST("forgot_digital_id")
    Call<JsonObject> forgotDigitalId(@Field("email") String email);
}
