/*
 * Gson reads only the error_description key of an error body into one string. It stays null if the
 * key is absent.
 */
package com.pelvevan.android.api.responsemodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Error body of a non-2xx reply.
 */
public class ErrorDescriptionResponse {

    @Expose
    @SerializedName("error_description")
    private String errorDescription;

    public String getErrorDescription() {
        return errorDescription;
    }
}
