package com.pelvevan.android.api.responsemodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of the user detail call: one user's profile in the shape of the login profile.
 */
public class UserDetailsResponse {

    @Expose
    @SerializedName("data")
    private LoginResponse.UserProfile data;

    public LoginResponse.UserProfile getData() {
        return data;
    }
}
