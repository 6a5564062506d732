/*
 * Request body pairing search text with a user id. Note the camel-case key searchText next to the
 * snake-case user_id.
 */
package com.pelvevan.android.api.requestmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SearchRequest {

    @Expose
    @SerializedName("searchText")
    public String searchText;
    @Expose
    @SerializedName("user_id")
    public String userId;

    public SearchRequest() {
    }

    public SearchRequest(String searchText, String userId) {
        this.searchText = searchText;
        this.userId = userId;
    }
}
