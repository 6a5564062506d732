/*
 * Declares a Retrofit call posting a UserIdRequest body to "get_detail" and returning a JSON
 * object.
 */
package com.pelvevan.android.api.services;

import com.google.gson.JsonObject;
import com.pelvevan.android.api.requestmodel.UserIdRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface GetDetailService {

    @POST("get_detail")
    Call<JsonObject> getDetail(@Body UserIdRequest request);
}
