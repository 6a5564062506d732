/*
 * Retrofit multipart calls for the server copy of contacts. uploadContact sends a VCF file part
 * with the auth token, getVcfFileList lists the stored backups, and exportContact downloads one
 * backup by vcf_id.
 */
package com.pelvevan.android.api.services;

import com.google.gson.JsonObject;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Streaming;

public interface ContactImportExportService {

    @Multipart
    @POST("upload_contact")
    Call<JsonObject> uploadContact(@Part MultipartBody.Part vcfFile,
                                   @Part("auth_token") RequestBody authToken);

    @Streaming
    @Multipart
    @POST("export_contact")
    Call<ResponseBody> exportContact(@Part("auth_token") RequestBody authToken,
                                     @Part("vcf_id") RequestBody vcfId);

    @Multipart
    @POST("vcf_file_list")
    Call<JsonObject> getVcfFileList(@Part("auth_token") RequestBody authToken);
}
