package com.pelvevan.android.api.responsemodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of the mobile number checks: the OTP the server sent to the number, which the app keeps
 * and compares with the user's entry.
 */
public class NumberDataResponse {

    @Expose
    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    public class Data {

        @Expose
        @SerializedName("otp")
        private String otp;

        public String getOtp() {
            return otp;
        }
    }
}
