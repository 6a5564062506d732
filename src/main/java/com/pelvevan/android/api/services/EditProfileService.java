/*
 * Declares a Retrofit call that posts to "edit_profile" as a multipart body: an image part plus a
 * "params" part, answered with a JSON object.
 */
package com.pelvevan.android.api.services;

import com.google.gson.JsonObject;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface EditProfileService {

    @Multipart
    @POST("edit_profile")
    Call<JsonObject> editProfileWithImage(@Part MultipartBody.Part image,
                                          @Part("params") RequestBody params);
}
