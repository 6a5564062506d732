/*
 * Request body listing a user's e-mail addresses and phone numbers for a contact sync, with each
 * phone as a PhoneNumberRequest. Both lists start null and are set through setters. A list left
 * unset is omitted from the JSON, because Gson skips nulls by default.
 */
package com.pelvevan.android.api.requestmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ContactSyncRequest {
    @Expose
    @SerializedName("user_id")
    private String userId;

    @Expose
    @SerializedName("emails")
    private ArrayList<String> emails = null;

    @Expose
    @SerializedName("phones")
    private ArrayList<PhoneNumberRequest> phones = null;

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
