/*
 * Request body with a user id and three string sets (contacts, emails, usernames), which Gson
 * writes as JSON arrays.
 */
package com.pelvevan.android.api.requestmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashSet;
import java.util.Set;

public class ContactsSyncRequest {

    /**
     * Because these are sets, repeated entries collapse to one, and HashSet gives the resulting
     * JSON array no fixed order.
     */
    @Expose
    @SerializedName("contacts")
    public Set<String> contacts = new HashSet<>();
    @Expose
    @SerializedName("emails")
    public Set<String> emails = new HashSet<>();
    @Expose
    @SerializedName("usernames")
    public Set<String> usernames = new HashSet<>();
    @Expose
    @SerializedName("user_id")
    public String userId;

    public ContactsSyncRequest() {
    }

    /**
     * The parameter order differs from the field order. Three parameters share the type
     * Set<String>, so swapped arguments still compile. The given sets are stored as-is and replace
     * the empty defaults.
     */
    public ContactsSyncRequest(Set<String> contacts, Set<String> emails, String userId, Set<String> usernames) {
        this.contacts = contacts;
        this.emails = emails;
        this.userId = userId;
        this.usernames = usernames;
    }
}
