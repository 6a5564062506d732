/*
 * Retrofit login call. The four values go form-encoded to login, and the reply comes back as an
 * untyped JsonObject for the caller to parse.
 */
package com.pelvevan.android.api.services;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface CheckLoginService {

    @FormUrlEncoded
    @POST("login")
    Call<JsonObject> checkLogin(@Field("email") String email,
                                @Field("password") String password,
                                @Field("device_type") String deviceType,
                                @Field("device_token") String deviceToken);
}
