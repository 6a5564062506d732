/*
 * Declares a Retrofit call posting a SearchRequest body to "search" and returning a JSON object.
 */
package com.pelvevan.android.api.services;

import com.google.gson.JsonObject;
import com.pelvevan.android.api.requestmodel.SearchRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface SearchService {

    @POST("search")
    Call<JsonObject> search(@Body SearchRequest request);
}
