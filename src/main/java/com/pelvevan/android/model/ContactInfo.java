package com.pelvevan.android.model;

/**
 * One row of the device's Contacts table: the aggregate contact id, its display name and its
 * lookup key.
 */
public class ContactInfo {
    private String contactId;
    private String displayName;
    private String lookupKey;

    public ContactInfo(String contactId, String displayName, String lookupKey) {
        this.contactId = contactId;
        this.displayName = displayName;
        this.lookupKey = lookupKey;
    }

    public String getContactId() {
        return contactId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getLookupKey() {
        return lookupKey;
    }
}
