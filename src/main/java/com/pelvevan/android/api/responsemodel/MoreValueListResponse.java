/*
 * Gson model in which data is a list of items, each pairing one value under more_value with the
 * user_id of its owner.
 */
package com.pelvevan.android.api.responsemodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * List of phone or email values with the user each belongs to.
 */
public class MoreValueListResponse {

    @Expose
    @SerializedName("data")
    private List<MoreValueItem> data;

    /**
     * Returns null when the reply has no data key, since this field has no default.
     */
    public List<MoreValueItem> getData() {
        return data;
    }

    public class MoreValueItem {

        @Expose
        @SerializedName("more_value")
        private String moreValue;
        @Expose
        @SerializedName("user_id")
        private String userId;

        public String getMoreValue() {
            return moreValue;
        }

        public String getUserId() {
            return userId;
        }
    }
}
