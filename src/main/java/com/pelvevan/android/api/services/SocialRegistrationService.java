/*
 * Declares a Retrofit call posting a SocialLoginRequest, the same body the login check uses, to
 * "social_registration" and returning JSON.
 */
package com.pelvevan.android.api.services;

import com.google.gson.JsonObject;
import com.pelvevan.android.api.requestmodel.SocialLoginRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface SocialRegistrationService {

    @POST("social_registration")
    Call<JsonObject> socialRegistration(@Body SocialLoginRequest request);
}
