/*
 * Declares a Retrofit call posting a SearchUserDetailRequest body to "search_user_details" and
 * returning the reply as a JSON object.
 */
package com.pelvevan.android.api.services;

import com.google.gson.JsonObject;
import com.pelvevan.android.api.requestmodel.SearchUserDetailRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface SearchUserDetailsService {

    @POST("search_user_details")
    Call<JsonObject> searchUserDetails(@Body SearchUserDetailRequest request);
}
