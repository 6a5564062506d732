/*
 * Declares a Retrofit call posting a GroupRequest body to "group_details" and returning a JSON
 * object.
 */
package com.pelvevan.android.api.services;

import com.google.gson.JsonObject;
import com.pelvevan.android.api.requestmodel.GroupRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface GroupDetailsService {

    @POST("group_details")
    Call<JsonObject> groupDetails(@Body GroupRequest request);
}
