/*
 * Declares a Retrofit call posting a ContactSyncRequest body to "invite_users" and returning a
 * JSON object.
 */
package com.pelvevan.android.api.services;

import com.google.gson.JsonObject;
import com.pelvevan.android.api.requestmodel.ContactSyncRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface InviteUsersService {

    @POST("invite_users")
    Call<JsonObject> inviteUsers(@Body ContactSyncRequest request);
}
