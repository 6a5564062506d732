/*
 * Declares a Retrofit call posting a PermissionRevokeRequest body to "update_friend" and returning
 * the reply as a JSON object.
 */
package com.pelvevan.android.api.services;

import com.google.gson.JsonObject;
import com.pelvevan.android.api.requestmodel.PermissionRevokeRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface UpdateFriendService {

    @POST("update_friend")
    Call<JsonObject> updateFriend(@Body PermissionRevokeRequest request);
}
