/*
 * Request body with a single username, set through the setter and sent as "username".
 */
package com.pelvevan.android.api.requestmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UsernameRequest {
    @Expose
    @SerializedName("username")
    private String username;

    public void setUsername(String username) {
        this.username = username;
    }
}
