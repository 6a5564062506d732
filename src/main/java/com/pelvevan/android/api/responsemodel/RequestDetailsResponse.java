/*
 * Gson models for one change request. Data names the request and its sender, and FromUser holds
 * that user's profile fields and eight entry lists. The entry types reuse each other through
 * inheritance: a subclass keeps every key of its parent and adds its own or none, and Gson reads
 * inherited fields as well. FromUser and all entry types are static, so they can be built and
 * serialized apart from any reply object.
 */
package com.pelvevan.android.api.responsemodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of the request details call: one change request and the user it comes from.
 */
public class RequestDetailsResponse {

    /**
     * Null when the reply has no data key.
     */
    @Expose
    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    /**
     * Unlike FromUser and the entry types, Data is an inner class, so it exists only inside a
     * RequestDetailsResponse.
     */
    public class Data {

        @Expose
        @SerializedName("request_id")
        private String requestId;
        @Expose
        @SerializedName("from_user_id")
        private String fromUserId;
        /**
         * The nested from_user object. Its own user_id is separate from the fromUserId above.
         */
        @Expose
        @SerializedName("from_user")
        private FromUser fromUser;

        public String getRequestId() {
            return requestId;
        }

        public String getFromUserId() {
            return fromUserId;
        }

        public FromUser getFromUser() {
            return fromUser;
        }
    }

    /**
     * The user whose details changed. old_* are the entries removed, changed_* the entries whose
     * value changed, and phone, email and address the entries added. It is handed to
     * UpdateContactService and RevertContactService as JSON.
     */
    public static class FromUser {

        @Expose
        @SerializedName("user_id")
        private String userId;
        @Expose
        @SerializedName("username")
        private String username;
        @Expose
        @SerializedName("first_name")
        private String firstName;
        @Expose
        @SerializedName("last_name")
        private String lastName;
        @Expose
        @SerializedName("profile_image")
        private String profileImage;
        /**
         * Each list starts empty, so a reply that omits a key yields an empty list, not null. Gson
         * runs this class's default constructor, so these initializers apply, but an explicit JSON
         * null for a key still overwrites its list with null.
         */
        @Expose
        @SerializedName("old_phone")
        private List<RemoveValue> oldPhones = new ArrayList<>();
        @Expose
        @SerializedName("old_email")
        private List<RemoveValue> oldEmails = new ArrayList<>();
        @Expose
        @SerializedName("old_address")
        private List<RemoveAddress> oldAddresses = new ArrayList<>();
        /**
         * changed_phone items carry a country code on top of the fields of an email change, which
         * is why phones and emails use separate list types here.
         */
        @Expose
        @SerializedName("changed_phone")
        private List<PhoneChanged> phonesChanged = new ArrayList<>();
        @Expose
        @SerializedName("changed_email")
        private List<EmailChanged> emailsChanged = new ArrayList<>();
        @Expose
        @SerializedName("phone")
        private List<Phone> phones = new ArrayList<>();
        @Expose
        @SerializedName("email")
        private List<Email> emails = new ArrayList<>();
        @Expose
        @SerializedName("address")
        private List<Address> addresses = new ArrayList<>();

        public String getUserId() {
            return userId;
        }

        public String getUsername() {
            return username;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getProfileImage() {
            return profileImage;
        }

        /**
         * Every getter returns the field itself, not a copy, so a caller that edits a list changes
         * this object.
         */
        public List<RemoveValue> getOldPhones() {
            return oldPhones;
        }

        public List<RemoveValue> getOldEmails() {
            return oldEmails;
        }

        public List<RemoveAddress> getOldAddresses() {
            return oldAddresses;
        }

        public List<PhoneChanged> getPhonesChanged() {
            return phonesChanged;
        }

        public List<EmailChanged> getEmailsChanged() {
            return emailsChanged;
        }

        public List<Phone> getPhones() {
            return phones;
        }

        public List<Email> getEmails() {
            return emails;
        }

        public List<Address> getAddresses() {
            return addresses;
        }
    }

    /**
     * A removed phone or email; a phone carries its country code too.
     */
    public static class RemoveValue {

        @Expose
        @SerializedName("label")
        private String label;
        @Expose
        @SerializedName("more_value")
        private String moreValue;
        /**
         * Phone and Email both inherit this key, so an added email also has a countryCode field,
         * which is null when the reply leaves it out.
         */
        @Expose
        @SerializedName("country_code")
        private String countryCode;

        public String getLabel() {
            return label;
        }

        public String getMoreValue() {
            return moreValue;
        }

        public String getCountryCode() {
            return countryCode;
        }
    }

    /**
     * A removed address.
     */
    public static class RemoveAddress extends Address {
    }

    /**
     * A changed phone: a changed email's fields and the country code.
     */
    public static class PhoneChanged extends EmailChanged {

        /**
         * The only key PhoneChanged adds. label, old_value and new_value come from EmailChanged.
         */
        @Expose
        @SerializedName("country_code")
        private String countryCode;

        public String getCountryCode() {
            return countryCode;
        }
    }

    /**
     * A changed email as its label with the value before and after. It is also the base of
     * PhoneChanged.
     */
    public static class EmailChanged {

        @Expose
        @SerializedName("label")
        private String label;
        @Expose
        @SerializedName("old_value")
        private String oldValue;
        @Expose
        @SerializedName("new_value")
        private String newValue;

        public String getLabel() {
            return label;
        }

        public String getOldValue() {
            return oldValue;
        }

        public String getNewValue() {
            return newValue;
        }
    }

    /**
     * An added phone.
     */
    public static class Phone extends RemoveValue {
    }

    /**
     * An added email.
     */
    public static class Email extends RemoveValue {
    }

    /**
     * An added address.
     */
    public static class Address {

        /**
         * This one class is both the added-address type and, through RemoveAddress, the removed
         * one. The two differ only in whether they sit in the address list or the old_address
         * list.
         */
        @Expose
        @SerializedName("label")
        private String label;
        @Expose
        @SerializedName("street_one")
        private String streetOne;
        @Expose
        @SerializedName("street_two")
        private String streetTwo;
        @Expose
        @SerializedName("city")
        private String city;
        /**
         * Held as a string, so leading zeros survive.
         */
        @Expose
        @SerializedName("pincode")
        private String pincode;
        @Expose
        @SerializedName("state")
        private String state;
        @Expose
        @SerializedName("country")
        private String country;

        public String getLabel() {
            return label;
        }

        public String getStreetOne() {
            return streetOne;
        }

        public String getStreetTwo() {
            return streetTwo;
        }

        public String getCity() {
            return city;
        }

        public String getPincode() {
            return pincode;
        }

        public String getState() {
            return state;
        }

        public String getCountry() {
            return country;
        }
    }
}
