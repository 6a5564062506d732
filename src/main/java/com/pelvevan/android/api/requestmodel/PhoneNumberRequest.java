/*
 * Phone entry made of a country code and a number, serialized as "country_code" and "number";
 * ContactSyncRequest carries a list of these. Fields can be set through the constructor or the
 * setters, but the class has no getters.
 */
package com.pelvevan.android.api.requestmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PhoneNumberRequest {
    @Expose
    @SerializedName("country_code")
    private String countryCode;

    @Expose
    @SerializedName("number")
    private String number;

    public PhoneNumberRequest() {
        // Default constructor
    }

    public PhoneNumberRequest(String countryCode, String number) {
        this.countryCode = countryCode;
        this.number = number;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
