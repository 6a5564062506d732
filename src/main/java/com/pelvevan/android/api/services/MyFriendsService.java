/*
 * Declares two Retrofit calls that take the same UserIdPayload body: "my_friends" and
 * "my_friends_with_user_detail", each returning a JSON object.
 */
package com.pelvevan.android.api.services;

import com.google.gson.JsonObject;
import com.pelvevan.android.api.requestmodel.UserIdPayload;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface MyFriendsService {

    @POST("my_friends")
    Call<JsonObject> myFriends(@Body UserIdPayload request);

    @POST("my_friends_with_user_detail")
    Call<JsonObject> myFriendsWithUserDetail(@Body UserIdPayload request);
}
