/*
 * Request body with a username, user id, searched user id and reference code. These are set once
 * through the constructor, since the fields are private and have no setters; toString prints all
 * four.
 */
package com.pelvevan.android.api.requestmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SearchUserDetailRequest {

    @Expose
    @SerializedName("username")
    private String username;

    @Expose
    @SerializedName("user_id")
    private String userId;

    @Expose
    @SerializedName("search_user_id")
    private String searchUserId;

    @Expose
    @SerializedName("ref_code")
    private String refCode;

    /**
     * All four parameters are Strings and come in a different order from the fields, so arguments
     * given in the wrong order compile without error.
     */
    public SearchUserDetailRequest(String refCode, String searchUserId, String userId, String username) {
        this.refCode = refCode;
        this.searchUserId = searchUserId;
        this.userId = userId;
        this.username = username;
    }

    @Override
    public String toString() {
        return "SearchUserDetailRequest{" +
                "username='" + username + '\'' +
                ", userId='" + userId + '\'' +
                ", searchUserId='" + searchUserId + '\'' +
                ", refCode='" + refCode + '\'' +
                '}';
    }
}
