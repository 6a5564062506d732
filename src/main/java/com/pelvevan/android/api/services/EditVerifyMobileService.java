/*
 * Declares a Retrofit call posting a MobileNumberRequest body to "edit_verify_mobile" and
 * returning the reply as a JSON object.
 */
package com.pelvevan.android.api.services;

import com.google.gson.JsonObject;
import com.pelvevan.android.api.requestmodel.MobileNumberRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface EditVerifyMobileService {

    @POST("edit_verify_mobile")
    Call<JsonObject> verifyMobile(@Body MobileNumberRequest request);
}
