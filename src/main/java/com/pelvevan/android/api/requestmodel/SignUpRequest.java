/*
 * Sign-up request body that Gson writes as one JSON object. The constructor fills the name,
 * contact, username and password fields. The device token and device type are filled separately
 * through their setters. Job title and company start as empty strings.
 */
package com.pelvevan.android.api.requestmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SignUpRequest {

    @Expose
    @SerializedName("country_code")
    public String countryCode;
    @Expose
    @SerializedName("email")
    public String email;
    @Expose
    @SerializedName("first_name")
    public String firstName;
    @Expose
    @SerializedName("last_name")
    public String lastName;
    @Expose
    @SerializedName("password")
    public String password;
    @Expose
    @SerializedName("phone")
    public String phone;
    @Expose
    @SerializedName("username")
    public String username;
    @Expose
    @SerializedName("device_token")
    public String deviceToken;
    @Expose
    @SerializedName("device_type")
    public String deviceType;
    /**
     * These start as "" rather than null, so their keys are still written when never set. With
     * Gson's default settings, device fields left null would be omitted instead.
     */
    @Expose
    @SerializedName("job_title")
    public String jobTitle = "";
    @Expose
    @SerializedName("company")
    public String company = "";

    public SignUpRequest() {
    }

    /**
     * All seven parameters are Strings, so a swapped argument compiles. This constructor does not
     * touch the device fields, job title or company.
     */
    public SignUpRequest(String countryCode, String email, String firstName, String lastName, String password, String phone, String username) {
        this.countryCode = countryCode;
        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
        this.password = password;
        this.phone = phone;
        this.username = username;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }
}
