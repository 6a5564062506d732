/*
 * Retrofit call that posts a GroupPermissionRequest as the body to accept_friend_request and
 * returns the reply as an untyped JsonObject.
 */
package com.pelvevan.android.api.services;

import com.google.gson.JsonObject;
import com.pelvevan.android.api.requestmodel.GroupPermissionRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface AcceptFriendRequestService {

    @POST("accept_friend_request")
    Call<JsonObject> acceptFriendRequest(@Body GroupPermissionRequest request);
}
