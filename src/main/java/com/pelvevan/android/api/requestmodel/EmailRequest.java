/*
 * Request body carrying a single e-mail address, sent under the JSON key "email".
 */
package com.pelvevan.android.api.requestmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EmailRequest {
    @Expose
    @SerializedName("email")
    public String email;

    public EmailRequest() {
        // Required default constructor
    }

    public EmailRequest(String email) {
        this.email = email;
    }
}
