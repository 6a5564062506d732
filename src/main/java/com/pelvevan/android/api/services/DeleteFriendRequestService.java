/*
 * Retrofit call that posts a DeleteFriendRequest body to delete_friend_request and leaves the
 * reply as an untyped JsonObject.
 */
package com.pelvevan.android.api.services;

import com.google.gson.JsonObject;
import com.pelvevan.android.api.requestmodel.DeleteFriendRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface DeleteFriendRequestService {

    @POST("delete_friend_request")
    Call<JsonObject> deleteFriendRequest(@Body DeleteFriendRequest request);
}
