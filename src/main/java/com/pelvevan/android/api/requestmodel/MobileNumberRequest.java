/*
 * Request body with a number, a phone string and a user id, each sent under its own JSON key. The
 * class has no setters, so code fills the fields only through the three-argument constructor.
 */
package com.pelvevan.android.api.requestmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MobileNumberRequest {
    @Expose
    @SerializedName("number")
    private String number;

    @Expose
    @SerializedName("phone")
    private String phone;

    @Expose
    @SerializedName("user_id")
    private String userId;

    public MobileNumberRequest() {
        // Default Constructor
    }

    public MobileNumberRequest(String number, String phone, String userId) {
        this.number = number;
        this.phone = phone;
        this.userId = userId;
    }
}
