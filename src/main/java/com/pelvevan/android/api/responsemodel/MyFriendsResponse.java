/*
 * Gson-mapped reply listing friends: a status, a message and a list of Datum entries. Each Datum
 * holds a friend's name fields, job, company, image, status and the Email, Phone and Address lists
 * from LoginResponse. The whole reply and each Datum are Parcelable: the outer writeToParcel
 * writes status, message and then the Datum list, and the Parcel constructor reads them back in
 * that order. Because Datum is an inner class whose creator is an instance field, the outer
 * constructor makes one Datum just to reach that creator.
 */
package com.pelvevan.android.api.responsemodel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class MyFriendsResponse implements Parcelable {


    /**
     * status and message describe the reply as a whole. Each Datum also has its own status.
     */
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("status")
    private String status;
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("message")
    private String message;

    /**
     * Non-static, so every Datum is tied to a MyFriendsResponse instance.
     */
    public class Datum implements Parcelable {
        /**
         * Reads nine strings and then three typed lists in writeToParcel's order, rebuilding list
         * entries through the static creators of LoginResponse's nested types.
         */
        protected Datum(Parcel in) {
            jobTitle = in.readString();
            company = in.readString();
            userId = in.readString();
            firstName = in.readString();
            lastName = in.readString();
            username = in.readString();
            refCode = in.readString();
            profileImage = in.readString();
            status = in.readString();
            emails = in.createTypedArrayList(LoginResponse.Email.CREATOR);
            phones = in.createTypedArrayList(LoginResponse.Phone.CREATOR);
            addresses= in.createTypedArrayList(LoginResponse.Address.CREATOR);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(jobTitle);
            dest.writeString(company);
            dest.writeString(userId);
            dest.writeString(firstName);
            dest.writeString(lastName);
            dest.writeString(username);
            dest.writeString(refCode);
            dest.writeString(profileImage);
            dest.writeString(status);
            // The three lists are written last, in the same email, phone, address order the
            // constructor reads them.
            dest.writeTypedList(emails);
            dest.writeTypedList(phones);
            dest.writeTypedList(addresses);
        }

        @Override
        public int describeContents() {
            return 0;
        }


        /**
         * An instance field rather than a static one, so it can only be reached through an
         * existing Datum. Each Datum it creates belongs to the same MyFriendsResponse as that
         * Datum.
         */
        public final Creator<Datum> CREATOR = new Creator<Datum>() {
            public Datum createDatum(Parcel source) {
                return new Datum(source);
            }

            public Datum[] newDatumArray(int size) {
                return new Datum[size];
            }

            @Override
            public Datum createFromParcel(Parcel source) {
                return createDatum(source);
            }

            @Override
            public Datum[] newArray(int size) {
                return newDatumArray(size);
            }
        };

        /**
         * Needed so the outer Parcel constructor can make a Datum just to get at CREATOR.
         */
        public Datum(){

        }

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

        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("ref_code")
        private String refCode;
        /**
         * jobTitle and company start as "" instead of null. The other strings have no default.
         */
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("job_title")
        public String jobTitle = "";

        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("company")
        public String company = "";
        /**
         * The three lists start empty rather than null, unlike UserProfile's. getPhoneNumber and
         * getEmail then return "" when no entries are filled in.
         */
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("email")
        private List<LoginResponse.Email> emails = new ArrayList<>();
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("phone")
        private List<LoginResponse.Phone> phones = new ArrayList<>();
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("profile_image")
        private String profileImage;

        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("address")
        private List<LoginResponse.Address> addresses = new ArrayList<>();

        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("status")
        private String status;

        public String getUserId() {
            return userId;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getUsername() {
            return username;
        }

        public String getJobTitle() {
            return jobTitle;
        }

        public String getCompany() {
            return company;
        }

        public String getProfileImage() {
            return profileImage;
        }

        public String getStatus() {
            return status;
        }

        public List<LoginResponse.Email> getEmails() {
            return emails;
        }

        public List<LoginResponse.Phone> getPhones() {
            return phones;
        }

        /**
         * The default phone's number, else the first phone's, else "".
         */
        public String getPhoneNumber() {
            // defaultPhone returns null for a null or empty list, so the check below turns that
            // into "". For example, phones flagged ["0", "1"] give the second phone's number.
            LoginResponse.Phone phone = LoginResponse.defaultPhone(phones);
            return phone == null ? "" : phone.getMoreValue();
        }

        public String getEmail() {
            // Same rule as UserProfile.getEmail: the default email's value, else the first one's,
            // else "".
            return LoginResponse.defaultEmail(emails);
        }
    }

    /**
     * Starts as an empty list. The Parcel constructor replaces it with whatever
     * createTypedArrayList returns.
     */
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("data")
    private List<Datum> data = new ArrayList<>();

    /**
     * Reads status, message and the Datum list in the same order writeToParcel writes them.
     */
    protected MyFriendsResponse(Parcel in) {
        status = in.readString();
        message = in.readString();
        // Created only to get an instance through which to reach Datum's non-static CREATOR.
        // Datums read from the Parcel are bound to this response.
        Datum datum = new Datum();
        data = in.createTypedArrayList(datum.CREATOR);
    }

    /**
     * Status, message, then data: this order is what the Parcel constructor expects.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(status);
        dest.writeString(message);
        dest.writeTypedList(data);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The static creator Android uses to rebuild the whole reply. The named helpers just back the
     * two overrides.
     */
    public static final Creator<MyFriendsResponse> CREATOR = new Creator<MyFriendsResponse>() {
        public MyFriendsResponse createMyFriendsResponse(Parcel source) {
            return new MyFriendsResponse(source);
        }

        public MyFriendsResponse[] newMyFriendsResponseArray(int size) {
            return new MyFriendsResponse[size];
        }

        @Override
        public MyFriendsResponse createFromParcel(Parcel source) {
            return createMyFriendsResponse(source);
        }

        @Override
        public MyFriendsResponse[] newArray(int size) {
            return newMyFriendsResponseArray(size);
        }
    };

    public String getMessage() {
        return message;
    }

    public List<Datum> getData() {
        return data;
    }
}
