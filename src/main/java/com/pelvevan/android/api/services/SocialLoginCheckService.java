/*
 * Declares a Retrofit call posting a SocialLoginRequest, the same body social registration uses,
 * to "social_login_check" and returning JSON.
 */
package com.pelvevan.android.api.services;

import com.google.gson.JsonObject;
import com.pelvevan.android.api.requestmodel.SocialLoginRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface SocialLoginCheckService {

    @POST("social_login_check")
    Call<JsonObject> socialLoginCheck(@Body SocialLoginRequest request);
}
