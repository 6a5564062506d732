package com.pelvevan.android.model;

/**
 * One row of the device's Contacts table: the aggregate contact id, its display name, its
 * lookup key and, when read from the table, its last-updated time ("" otherwise).
 */
public class ContactInfo {
    private String contactId;
    private String displayName;
    private String lookupKey;
    private String lastUpdated;

    public ContactInfo(String contactId, String displayName, String lookupKey) {
        this(contactId, displayName, lookupKey, "");
    }

    public ContactInfo(String contactId, String displayName, String lookupKey, String lastUpdated) {
        this.contactId = contactId;
        this.displayName = displayName;
        this.lookupKey = lookupKey;
        this.lastUpdated = lastUpdated;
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

    public String getLastUpdated() {
        return lastUpdated;
    }
}
