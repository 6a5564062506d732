/*
 * Declares a Retrofit call posting a PermissionGrantRequest body to "send_friend_request" and
 * returning the reply as a JSON object.
 */
package com.pelvevan.android.api.services;

import com.google.gson.JsonObject;
import com.pelvevan.android.api.requestmodel.PermissionGrantRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface SendFriendRequestService {

    @POST("send_friend_request")
    Call<JsonObject> sendFriendRequest(@Body PermissionGrantRequest request);
}
