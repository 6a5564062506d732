package com.pelvevan.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The country list stored in assets/countries.json: name, ISO 3166 code and dialling code.
 */
public class Countries {

    @Expose
    @SerializedName("countries")
    private List<Country> countries;

    public List<Country> getCountries() {
        return countries;
    }

    public static class Country {

        @Expose
        @SerializedName("name")
        private String name;
        @Expose
        @SerializedName("code")
        private String code;
        @Expose
        @SerializedName("dial_code")
        private String dialCode;

        public String getName() {
            return name;
        }

        /**
         * The upper-case ISO code, e.g. "GB".
         */
        public String getCode() {
            return code;
        }

        /**
         * The dialling code with its plus sign, e.g. "+44".
         */
        public String getDialCode() {
            return dialCode;
        }
    }
}
