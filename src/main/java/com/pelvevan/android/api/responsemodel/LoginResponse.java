/*
 * Gson-mapped model of a login reply: an access token, its type, and a UserProfile whose email,
 * phone and address lists hold Email, Phone and Address entries. The static defaultPhone and
 * defaultEmail helpers pick one entry from such a list, preferring one whose is_default flag is
 * "1"; UserProfile.getEmail and the friends model reuse them. Address, Email and Phone are
 * Parcelable, and each writes its strings in a fixed order that its Parcel constructor reads back
 * in the same order. Each of the three defines value equality over all of its fields.
 */
package com.pelvevan.android.api.responsemodel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * The outer type is not Parcelable itself. Only its nested Address, Email and Phone types can be
 * passed in a Parcel; UserProfile cannot.
 */
public class LoginResponse {

    public String getAccessToken() {
        return accessToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public UserProfile getData() {
        return data;
    }

    public void setData(UserProfile data) {
        this.data = data;
    }

    /**
     * The default phone, else the first, else null.
     */
    public static Phone defaultPhone(List<Phone> phones) {
        // A null or empty list gives null instead of throwing, so callers must null-check the
        // result, as MyFriendsResponse.Datum.getPhoneNumber does.
        if (phones == null || phones.isEmpty()) {
            return null;
        }
        // The first entry flagged "1" wins even if later entries are also flagged. For example,
        // with flags ["0", "1", "1"] the second phone is returned.
        for (Phone phone : phones) {
            // Comparing from the literal side means an entry whose isDefault is null just counts
            // as not default and causes no exception.
            if ("1".equals(phone.getIsDefault())) {
                return phone;
            }
        }
        // When no entry is flagged, the first one is used. For example, flags ["0", "0"] return
        // index 0.
        return phones.get(0);
    }

    /**
     * The default email's value, else the first email's, else "".
     */
    public static String defaultEmail(List<Email> emails) {
        // Unlike defaultPhone, this returns "" rather than null for a missing list, so it can go
        // straight into text fields.
        if (emails == null || emails.isEmpty()) {
            return "";
        }
        for (Email email : emails) {
            if ("1".equals(email.getIsDefault())) {
                // Only the address string (moreValue) is returned, not the Email object. It can
                // still be null if a Parcel or setter stored null there.
                return email.getMoreValue();
            }
        }
        // Same fallback as defaultPhone: with no entry flagged "1", the first email's value is
        // used.
        return emails.get(0).getMoreValue();
    }

    /**
     * The three top-level fields map the JSON keys access_token, token_type and data. The Expose
     * marks keep them included when Gson is restricted to exposed fields.
     */
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("access_token")
    private String accessToken;
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("token_type")
    private String tokenType;
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("data")
    private UserProfile data;


    /**
     * A non-static inner class, so each instance belongs to a LoginResponse. It holds the
     * signed-in user's profile, with flags kept as strings rather than booleans.
     */
    public class UserProfile {

        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("user_id")
        private String userId;
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("first_name")
        private String firstName;
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("last_name")
        private String lastName;
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("username")
        private String username;
        /**
         * Both switches are strings, so callers compare text such as "1" instead of testing a
         * boolean.
         */
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("is_auto_update_on")
        private String isAutoUpdateOn;
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("is_notification_on")
        private String isNotificationOn;
        /**
         * All three list fields start as null and stay null unless the reply or a setter fills
         * them. getEmail copes with that through defaultEmail, but callers of getEmails, getPhones
         * and getAddresses must check for null.
         */
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("email")
        private List<Email> emails = null;
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("phone")
        private List<Phone> phones = null;
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("address")
        private List<Address> addresses = null;
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("ref_code")
        private String refCode;

        public String getProfileImage() {
            return profileImage;
        }

        public void setProfileImage(String profileImage) {
            this.profileImage = profileImage;
        }

        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("profile_image")
        private String profileImage;

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getFirstName() {
            return firstName;
        }

        public void setFirstName(String firstName) {
            this.firstName = firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public void setLastName(String lastName) {
            this.lastName = lastName;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public List<Email> getEmails() {
            return emails;
        }

        public void setEmails(List<Email> emails) {
            this.emails = emails;
        }

        public List<Phone> getPhones() {
            return phones;
        }

        public void setPhones(List<Phone> phones) {
            this.phones = phones;
        }

        public List<Address> getAddresses() {
            return addresses;
        }

        public void setAddresses(List<Address> addresses) {
            this.addresses = addresses;
        }

        public String getIsAutoUpdateOn() {
            return isAutoUpdateOn;
        }

        public void setIsAutoUpdateOn(String isAutoUpdateOn) {
            this.isAutoUpdateOn = isAutoUpdateOn;
        }

        public String getIsNotificationOn() {
            return isNotificationOn;
        }

        public void setIsNotificationOn(String isNotificationOn) {
            this.isNotificationOn = isNotificationOn;
        }

        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("is_vcf")
        private String isVcf;


        /**
         * jobTitle and company are public as well as having getters and setters, so they can be
         * changed directly without going through a setter.
         */
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("job_title")
        public String jobTitle;

        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("company")
        public String company;
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("default_group_id")
        private String defaultGroupId;

        public String getIsVcf() {
            return isVcf;
        }

        public void setIsVcf(String isVcf) {
            this.isVcf = isVcf;
        }

        public String getRefCode() {
            return refCode;
        }

        public void setRefCode(String refCode) {
            this.refCode = refCode;
        }

        public String getJobTitle() {
            return jobTitle;
        }

        public void setJobTitle(String jobTitle) {
            this.jobTitle = jobTitle;
        }

        public String getCompany() {
            return company;
        }

        public void setCompany(String company) {
            this.company = company;
        }

        public String getDefaultGroupId() {
            return defaultGroupId;
        }

        /**
         * "1" once the address book has been backed up to the server. The backup service sets it
         * after an upload and the home screen then skips starting another backup.
         */
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("backup_status")
        private String backupStatus;

        public String getBackupStatus() {
            return backupStatus;
        }

        public void setBackupStatus(String backupStatus) {
            this.backupStatus = backupStatus;
        }

        /**
         * Derived rather than stored: it returns the default email's value, else the first
         * email's, else "" when the list is null or empty.
         */
        public String getEmail() {
            return defaultEmail(emails);
        }

    }

    /**
     * Static nested, so it needs no enclosing LoginResponse and can be created on its own,
     * including through CREATOR.
     */
    public static class Address implements Parcelable {



        /**
         * Every field starts as "". If the JSON lacks a key or a new object is filled by hand, the
         * getters return "" rather than null.
         */
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("more_id")
        private String moreId = "";
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("label")
        private String label = "";
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("street_one")
        private String streetOne = "";
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("street_two")
        private String streetTwo = "";
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("city")
        private String city = "";
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("pincode")
        private String pincode = "";
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("state")
        private String state = "";
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("country")
        private String country = "";

        /**
         * Sets every field to "" again, so an Address built for a form has no null parts until a
         * setter stores one.
         */
        public Address(){
            this.label = "";
            this.moreId = "";
            this.streetOne = "";
            this.streetTwo = "";
            this.city = "";
            this.pincode = "";
            this.state = "";
            this.country = "";
        }

        /**
         * Reads the eight strings in exactly the order writeToParcel writes them. Reordering
         * either side alone would shift values into the wrong fields, for example city into
         * streetTwo.
         */
        public Address(Parcel parcel){
            this.moreId = parcel.readString();
            this.label = parcel.readString();
            this.streetOne = parcel.readString();
            this.streetTwo = parcel.readString();
            this.city = parcel.readString();
            this.pincode = parcel.readString();
            this.state = parcel.readString();
            this.country = parcel.readString();
        }
        /**
         * Two addresses are equal only when all eight fields match, with null equal only to null.
         * Because moreId is part of the check, the same street text under different ids counts as
         * different.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Address)) return false;

            Address address = (Address) o;

            if (getMoreId() != null ? !getMoreId().equals(address.getMoreId()) : address.getMoreId() != null)
                return false;
            if (getLabel() != null ? !getLabel().equals(address.getLabel()) : address.getLabel() != null)
                return false;
            if (getStreetOne() != null ? !getStreetOne().equals(address.getStreetOne()) : address.getStreetOne() != null)
                return false;
            if (getStreetTwo() != null ? !getStreetTwo().equals(address.getStreetTwo()) : address.getStreetTwo() != null)
                return false;
            if (getCity() != null ? !getCity().equals(address.getCity()) : address.getCity() != null)
                return false;
            if (getPincode() != null ? !getPincode().equals(address.getPincode()) : address.getPincode() != null)
                return false;
            if (getState() != null ? !getState().equals(address.getState()) : address.getState() != null)
                return false;
            return getCountry() != null ? getCountry().equals(address.getCountry()) : address.getCountry() == null;
        }

        @Override
        public int hashCode() {
            // Combines the same eight fields that equals compares, multiplying by 31 at each step.
            // For an Address with all fields "", every term is 0 and the hash is 0. A null field
            // adds 0, the same as "".
            int result = getMoreId() != null ? getMoreId().hashCode() : 0;
            result = 31 * result + (getLabel() != null ? getLabel().hashCode() : 0);
            result = 31 * result + (getStreetOne() != null ? getStreetOne().hashCode() : 0);
            result = 31 * result + (getStreetTwo() != null ? getStreetTwo().hashCode() : 0);
            result = 31 * result + (getCity() != null ? getCity().hashCode() : 0);
            result = 31 * result + (getPincode() != null ? getPincode().hashCode() : 0);
            result = 31 * result + (getState() != null ? getState().hashCode() : 0);
            result = 31 * result + (getCountry() != null ? getCountry().hashCode() : 0);
            return result;
        }

        /**
         * There is no setter for moreId. It is set only from JSON, from a Parcel, or by the
         * constructor's "".
         */
        public String getMoreId() {
            return moreId;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getStreetOne() {
            return streetOne;
        }

        public void setStreetOne(String streetOne) {
            this.streetOne = streetOne;
        }

        public String getStreetTwo() {
            return streetTwo;
        }

        public void setStreetTwo(String streetTwo) {
            this.streetTwo = streetTwo;
        }

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public String getPincode() {
            return pincode;
        }

        public void setPincode(String pincode) {
            this.pincode = pincode;
        }

        public String getState() {
            return state;
        }

        public void setState(String state) {
            this.state = state;
        }

        public String getCountry() {
            return country;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        /**
         * Labels use the JSON key names (more_id, street_one and so on) rather than the Java field
         * names.
         */
        @Override
        public String toString() {
            return "Address{" +
                    "more_id='" + moreId + '\'' +
                    ", label='" + label + '\'' +
                    ", street_one='" + streetOne + '\'' +
                    ", street_two='" + streetTwo + '\'' +
                    ", city='" + city + '\'' +
                    ", pincode='" + pincode + '\'' +
                    ", state='" + state + '\'' +
                    ", country='" + country + '\'' +
                    '}';
        }

        /**
         * Returns 0 because only strings are written, with no file descriptors to flag.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The write order here fixes the order the Parcel constructor must read in.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.moreId);
            dest.writeString(this.label);
            dest.writeString(this.streetOne);
            dest.writeString(this.streetTwo);
            dest.writeString(this.city);
            dest.writeString(this.pincode);
            dest.writeString(this.state);
            dest.writeString(this.country);
        }

        /**
         * The named helper methods just back the two Creator overrides. Android finds this static
         * CREATOR field when it rebuilds an Address, or a list of them through
         * createTypedArrayList.
         */
        public static final Creator<Address> CREATOR = new Creator<Address>() {
            public Address createAddress(Parcel source) {
                return new Address(source);
            }

            public Address[] newAddressArray(int size) {
                return new Address[size];
            }

            @Override
            public Address createFromParcel(Parcel source) {
                return createAddress(source);
            }

            @Override
            public Address[] newArray(int size) {
                return newAddressArray(size);
            }
        };
    }

    /**
     * An email entry: moreId and label identify it, moreValue holds the address, and isDefault
     * marks the preferred one for defaultEmail.
     */
    public static class Email implements Parcelable {

        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("more_id")
        private String moreId = "";
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("label")
        private String label = "";
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("more_value")
        private String moreValue = "";
        /**
         * Defaults to "0", so an email is not treated as default until "1" is stored.
         */
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("is_default")
        private String isDefault = "0";

        public Email() {
            this.moreId = "";
            this.label = "";
            this.moreValue = "";
            this.isDefault = "0";
        }

        /**
         * Reads moreId, label, moreValue and isDefault in the same order writeToParcel writes
         * them.
         */
        public Email(Parcel parcel) {
            this.moreId = parcel.readString();
            this.label = parcel.readString();
            this.moreValue = parcel.readString();
            this.isDefault = parcel.readString();
        }

        /**
         * All four fields must match, with nulls matching only nulls. Two entries with the same
         * address but different isDefault flags are therefore unequal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Email)) return false;

            Email email = (Email) o;

            if (getMoreId() != null ? !getMoreId().equals(email.getMoreId()) : email.getMoreId() != null)
                return false;
            if (getLabel() != null ? !getLabel().equals(email.getLabel()) : email.getLabel() != null)
                return false;
            if (getMoreValue() != null ? !getMoreValue().equals(email.getMoreValue()) : email.getMoreValue() != null)
                return false;
            if (getIsDefault() != null ? !getIsDefault().equals(email.getIsDefault()) : email.getIsDefault() != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Uses the same four fields as equals. For a new Email, moreId, label and moreValue
            // are "" and add 0, and "0".hashCode() is 48, so the result is ((0*31+0)*31+0)*31+48 =
            // 48.
            int result = getMoreId() != null ? getMoreId().hashCode() : 0;
            result = 31 * result + (getLabel() != null ? getLabel().hashCode() : 0);
            result = 31 * result + (getMoreValue() != null ? getMoreValue().hashCode() : 0);
            result = 31 * result + (getIsDefault() != null ? getIsDefault().hashCode() : 0);
            return result;
        }

        public String getMoreId() {
            return moreId;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getMoreValue() {
            return moreValue;
        }

        public void setMoreValue(String moreValue) {
            this.moreValue = moreValue;
        }

        public String getIsDefault() {
            return isDefault;
        }

        public void setIsDefault(String isDefault) {
            this.isDefault = isDefault;
        }


        @Override
        public String toString() {
            // Uses the Java field names, unlike Address.toString, which uses JSON key names.
            return "Email{" +
                    "moreId='" + moreId + '\'' +
                    ", label='" + label + '\'' +
                    ", moreValue='" + moreValue + '\'' +
                    ", isDefault='" + isDefault + '\'' +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes four strings; the Email(Parcel) constructor depends on this exact order.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.moreId);
            dest.writeString(this.label);
            dest.writeString(this.moreValue);
            dest.writeString(this.isDefault);
        }

        /**
         * Static creator that Android uses to rebuild Email entries, for example from
         * MyFriendsResponse.Datum's parcel data.
         */
        public static final Creator<Email> CREATOR = new Creator<Email>() {
            public Email createEmail(Parcel source) {
                return new Email(source);
            }

            public Email[] newEmailArray(int size) {
                return new Email[size];
            }

            @Override
            public Email createFromParcel(Parcel source) {
                return createEmail(source);
            }

            @Override
            public Email[] newArray(int size) {
                return newEmailArray(size);
            }
        };

    }

    /**
     * A phone entry: Email's four fields plus countryCode, kept apart from the number in
     * moreValue.
     */
    public static class Phone implements Parcelable {


        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("more_id")
        private String moreId = "";
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("label")
        private String label = "";
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("more_value")
        private String moreValue = "";
        /**
         * Starts at "0", so a new phone is not the default. defaultPhone picks only entries whose
         * value is exactly "1".
         */
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("is_default")
        private String isDefault = "0";

        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("country_code")
        private String countryCode = "";

        /**
         * Resets every field, countryCode included, to its default, so an entry built by hand has
         * no nulls.
         */
        public Phone() {
            this.moreId = "";
            this.label = "";
            this.moreValue = "";
            this.isDefault = "0";
            this.countryCode = "";
        }

        /**
         * Reads five strings in writeToParcel's order, with countryCode last. A new field must be
         * added at the same position on both sides.
         */
        public Phone(Parcel parcel) {
            this.moreId = parcel.readString();
            this.label = parcel.readString();
            this.moreValue = parcel.readString();
            this.isDefault = parcel.readString();
            this.countryCode = parcel.readString();
        }

        public String getMoreId() {
            return moreId;
        }

        public void setMoreId(String moreId) {
            this.moreId = moreId;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getMoreValue() {
            return moreValue;
        }

        public void setMoreValue(String moreValue) {
            this.moreValue = moreValue;
        }

        public String getIsDefault() {
            return isDefault;
        }

        public void setIsDefault(String isDefault) {
            this.isDefault = isDefault;
        }

        public String getCountryCode() {
            return countryCode;
        }

        public void setCountryCode(String countryCode) {
            this.countryCode = countryCode;
        }

        @Override
        public String toString() {
            // Prints countryCode apart from moreValue, so the full dialled number does not appear
            // as one string.
            return "Phone{" +
                    "moreId='" + moreId + '\'' +
                    ", label='" + label + '\'' +
                    ", moreValue='" + moreValue + '\'' +
                    ", isDefault='" + isDefault + '\'' +
                    ", countryCode='" + countryCode + '\'' +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // This order is read back by Phone(Parcel); changing it here alone would, for example,
            // move the country code into isDefault.
            dest.writeString(this.moreId);
            dest.writeString(this.label);
            dest.writeString(this.moreValue);
            dest.writeString(this.isDefault);
            dest.writeString(this.countryCode);
        }

        /**
         * Static creator used for Phone lists, including those inside MyFriendsResponse.Datum.
         */
        public static final Creator<Phone> CREATOR = new Creator<Phone>() {
            public Phone createPhone(Parcel source) {
                return new Phone(source);
            }

            public Phone[] newPhoneArray(int size) {
                return new Phone[size];
            }

            @Override
            public Phone createFromParcel(Parcel source) {
                return createPhone(source);
            }

            @Override
            public Phone[] newArray(int size) {
                return newPhoneArray(size);
            }
        };

        /**
         * Equal only if all five fields match, countryCode included. The same number with another
         * country code counts as a different phone.
         */
        @Override
        public boolean equals(Object o) {

            if (this == o) return true;
            if (!(o instanceof Phone)) return false;

            Phone phone = (Phone) o;

            if (getMoreId() != null ? !getMoreId().equals(phone.getMoreId()) : phone.getMoreId() != null)
                return false;
            if (getLabel() != null ? !getLabel().equals(phone.getLabel()) : phone.getLabel() != null)
                return false;
            if (getMoreValue() != null ? !getMoreValue().equals(phone.getMoreValue()) : phone.getMoreValue() != null)
                return false;
            if (getIsDefault() != null ? !getIsDefault().equals(phone.getIsDefault()) : phone.getIsDefault() != null)
                return false;
            return getCountryCode() != null ? getCountryCode().equals(phone.getCountryCode()) : phone.getCountryCode() == null;
        }

        @Override
        public int hashCode() {
            // Hashes the five fields equals compares. For a new Phone the running value is 48
            // after isDefault "0", then 31*48+0 = 1488 once the empty countryCode is added.
            int result = getMoreId() != null ? getMoreId().hashCode() : 0;
            result = 31 * result + (getLabel() != null ? getLabel().hashCode() : 0);
            result = 31 * result + (getMoreValue() != null ? getMoreValue().hashCode() : 0);
            result = 31 * result + (getIsDefault() != null ? getIsDefault().hashCode() : 0);
            result = 31 * result + (getCountryCode() != null ? getCountryCode().hashCode() : 0);
            return result;
        }
    }
}
