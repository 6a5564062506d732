/*
 * Retrofit multipart call that creates a group from a user id, a name, a group_ids part and an
 * image part, and returns the reply as a JsonObject.
 */
package com.pelvevan.android.api.services;

import com.google.gson.JsonObject;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface CreateGroupService {

    /**
     * The image arrives as a ready-made MultipartBody.Part, so the caller sets its form name and
     * file name.
     */
    @Multipart
    @POST("create_group")
    Call<JsonObject> createGroup(@Part("user_id") RequestBody userId,
                                 @Part("group_name") RequestBody groupName,
                                 @Part("group_ids") RequestBody groupIds,
                                 @Part MultipartBody.Part image);
}
