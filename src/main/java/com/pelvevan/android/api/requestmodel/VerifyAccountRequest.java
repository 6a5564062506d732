/*
 * Request body with phone, email, username and number fields, each under its own JSON key. Fields
 * left null by the no-arg constructor are omitted under Gson's default settings. The class has no
 * getters or setters.
 */
package com.pelvevan.android.api.requestmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VerifyAccountRequest {
    @Expose
    @SerializedName("phone")
    private String phone;

    @Expose
    @SerializedName("email")
    private String email;

    @Expose
    @SerializedName("username")
    private String username;

    @Expose
    @SerializedName("number")
    private String number;

    public VerifyAccountRequest() {
        // Default Constructor
    }

    public VerifyAccountRequest(String phone, String email, String username, String number) {
        this.phone = phone;
        this.email = email;
        this.username = username;
        this.number = number;
    }
}
