/*
 * Declares a Retrofit call posting a ContactsUpdateRequest body to "share_vcf" and returning a
 * JSON object.
 */
package com.pelvevan.android.api.services;

import com.google.gson.JsonObject;
import com.pelvevan.android.api.requestmodel.ContactsUpdateRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ShareVcfService {

    @POST("share_vcf")
    Call<JsonObject> shareVcf(@Body ContactsUpdateRequest request);
}
