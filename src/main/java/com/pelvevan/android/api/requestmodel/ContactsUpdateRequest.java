/*
 * Request body filled through setters, which Gson writes as one JSON object with a user id, an
 * array of email strings and an array of phone objects.
 */
package com.pelvevan.android.api.requestmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ContactsUpdateRequest {

    /**
     * Both lists start empty, so a list that is never set serializes as [] rather than being left
     * out.
     */
    @Expose
    @SerializedName("emails")
    private ArrayList<String> emails = new ArrayList<>();
    @Expose
    @SerializedName("phones")
    private ArrayList<PhoneNumberRequest> phones = new ArrayList<>();
    @Expose
    @SerializedName("user_id")
    private String userId;

    public void setEmails(ArrayList<String> emails) {
        this.emails = emails;
    }

    public void setPhones(ArrayList<PhoneNumberRequest> phones) {
        this.phones = phones;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
