package com.pelvevan.android.api.responsemodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of the profile edit: the whole updated profile, which replaces the data of the stored
 * LoginResponse.
 */
public class LoginDataResponse {

    @Expose
    @SerializedName("data")
    private LoginResponse.UserProfile data;

    public LoginResponse.UserProfile getData() {
        return data;
    }
}
