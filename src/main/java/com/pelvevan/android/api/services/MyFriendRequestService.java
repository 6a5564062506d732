/*
 * Declares a Retrofit call posting a UserIdRequest body to "my_friend_request" and returning a
 * JSON object.
 */
package com.pelvevan.android.api.services;

import com.google.gson.JsonObject;
import com.pelvevan.android.api.requestmodel.UserIdRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface MyFriendRequestService {

    @POST("my_friend_request")
    Call<JsonObject> myFriendRequest(@Body UserIdRequest request);
}
