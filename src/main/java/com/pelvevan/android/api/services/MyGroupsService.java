/*
 * Declares a Retrofit call posting a UserIdQuery body to "my_groups" and returning a JSON object.
 */
package com.pelvevan.android.api.services;

import com.google.gson.JsonObject;
import com.pelvevan.android.api.requestmodel.UserIdQuery;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface MyGroupsService {

    @POST("my_groups")
    Call<JsonObject> myGroups(@Body UserIdQuery request);
}
