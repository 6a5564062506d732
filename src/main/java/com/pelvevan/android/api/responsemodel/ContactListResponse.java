package com.pelvevan.android.api.responsemodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of the user search: one ContactItem per matching user.
 */
public class ContactListResponse {

    @Expose
    @SerializedName("data")
    private List<ContactItem> data;

    public List<ContactItem> getData() {
        return data;
    }

    public class ContactItem {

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
        @SerializedName("profile_image")
        private String profileImage;

        public String getUserId() {
            return userId;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        /**
         * The search screen appends a matching device contact's name to the last name, so the
         * full name is built from the two names as they are now.
         */
        public void setLastName(String lastName) {
            this.lastName = lastName;
        }

        public String getFullName() {
            return firstName + " " + lastName;
        }

        public String getUsername() {
            return username;
        }

        public String getProfileImage() {
            return profileImage;
        }
    }
}
