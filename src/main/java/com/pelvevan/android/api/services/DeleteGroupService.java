/*
 * Retrofit call that deletes a group by posting a GroupIdRequest body to delete_group, and returns
 * a JsonObject.
 */
package com.pelvevan.android.api.services;

import com.google.gson.JsonObject;
import com.pelvevan.android.api.requestmodel.GroupIdRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface DeleteGroupService {

    @POST("delete_group")
    Call<JsonObject> deleteGroup(@Body GroupIdRequest request);
}
