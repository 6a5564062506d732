/*
 * Response wrapper whose data key holds one group: its name, image, contact lists, default flag
 * and member list. The nested Data and UserList classes are Parcelable, so a group and its members
 * can be handed between Android components. Inside this file, Data means the nested class, not the
 * package-level Data class. Data parcels its contact lists untyped with writeList and
 * readArrayList, but its members typed with writeTypedList and the UserList CREATOR, so each pair
 * must stay matched.
 */
package com.pelvevan.android.api.responsemodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GroupDetailsResponse {

    /**
     * Gson leaves this null when the response has no data key, so callers of getData may get null.
     */
    @Expose
    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    /**
     * Unlike the package-level Data, no field here has an initializer, so absent keys leave
     * strings and lists null and isDefault false.
     */
    public static class Data implements Parcelable {
        @Expose
        @SerializedName("user_group_id")
        private String userGroupId;
        @SerializedName("group_name")
        @Expose
        private String groupName;
        @Expose
        @SerializedName("group_image")
        private String groupImage;
        @Expose
        @SerializedName("email")
        private List<LoginResponse.Email> emails;
        @Expose
        @SerializedName("phone")
        private List<LoginResponse.Phone> phones;
        @Expose
        @SerializedName("address")
        private List<LoginResponse.Address> addresses;
        @Expose
        @SerializedName("user_list")
        private List<UserList> userList;


        /**
         * Parsed from a JSON boolean, unlike the string flags in the request classes, and parceled
         * as a single byte.
         */
        @Expose
        @SerializedName("is_default")
        private boolean isDefault;

        public Data() {
        }

        /**
         * Reads in writeToParcel's order: three strings, three untyped lists, the member list,
         * then the byte. Any change must be made in both places, or later values land in the wrong
         * fields.
         */
        protected Data(Parcel in) {
            this.userGroupId = in.readString();
            this.groupName = in.readString();
            this.groupImage = in.readString();
            // readArrayList returns an untyped list whose elements are whatever writeList stored.
            // The assignment to a typed List is not checked at run time.
            this.emails = in.readArrayList(LoginResponse.Email.class.getClassLoader());
            this.phones = in.readArrayList(LoginResponse.Phone.class.getClassLoader());
            this.addresses = in.readArrayList(LoginResponse.Address.class.getClassLoader());
            this.userList = in.createTypedArrayList(UserList.CREATOR);
            // Any nonzero byte reads as true; writeToParcel only ever writes 1 or 0.
            this.isDefault = in.readByte() != 0;
        }

        public static final Creator<Data> CREATOR = new Creator<Data>() {
            @Override
            public Data createFromParcel(Parcel source) {
                return new Data(source);
            }

            @Override
            public Data[] newArray(int size) {
                return new Data[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.userGroupId);
            dest.writeString(this.groupName);
            dest.writeString(this.groupImage);
            // writeList stores each element with a type tag, which is why the reading side needs a
            // class loader. writeTypedList stores only values and relies on UserList.CREATOR.
            dest.writeList(this.emails);
            dest.writeList(this.phones);
            dest.writeList(this.addresses);
            dest.writeTypedList(this.userList);
            dest.writeByte((byte) (this.isDefault ? 1 : 0));
        }

        public String getGroupName() {
            return groupName;
        }

        public String getGroupImage() {
            return groupImage;
        }

        public List<LoginResponse.Email> getEmails() {
            return emails;
        }

        public List<LoginResponse.Phone> getPhones() {
            return phones;
        }

        public List<LoginResponse.Address> getAddresses() {
            return addresses;
        }

        public List<UserList> getUserList() {
            return userList;
        }

        public boolean isDefault() {
            return isDefault;
        }
    }

    /**
     * One group member from user_list. Every field starts null and is set by Gson or from a
     * Parcel.
     */
    public static class UserList implements Parcelable {


        @Expose
        @SerializedName("user_id")
        private String userId;

        @Expose
        @SerializedName("first_name")
        private String firstName;

        @Expose
        @SerializedName("last_name")
        private String lastName;

        @Expose
        @SerializedName("username")
        private String username;

        @Expose
        @SerializedName("ref_code")
        private String refCode;

        @Expose
        @SerializedName("profile_image")
        private String profileImage;

        /**
         * jobTitle and company are public and have no getters, unlike the other member fields.
         */
        @Expose
        @SerializedName("job_title")
        public String jobTitle;

        @Expose
        @SerializedName("company")
        public String company;

        public UserList() {
        }

        /**
         * Reads the eight strings in the order writeToParcel writes them; readString returns null
         * wherever null was written.
         */
        protected UserList(Parcel in) {
            this.userId = in.readString();
            this.firstName = in.readString();
            this.lastName = in.readString();
            this.username = in.readString();
            this.refCode = in.readString();
            this.profileImage = in.readString();
            this.jobTitle = in.readString();
            this.company = in.readString();
        }

        public static final Creator<UserList> CREATOR = new Creator<UserList>() {
            @Override
            public UserList createFromParcel(Parcel source) {
                return new UserList(source);
            }

            @Override
            public UserList[] newArray(int size) {
                return new UserList[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.userId);
            dest.writeString(this.firstName);
            dest.writeString(this.lastName);
            dest.writeString(this.username);
            dest.writeString(this.refCode);
            dest.writeString(this.profileImage);
            dest.writeString(this.jobTitle);
            dest.writeString(this.company);
        }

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

        public String getProfileImage() {
            return profileImage;
        }
    }
}
