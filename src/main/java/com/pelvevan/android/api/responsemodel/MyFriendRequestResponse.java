package com.pelvevan.android.api.responsemodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of the friend request list: one FriendRequestDetail per pending request the user sent or
 * received.
 */
public class MyFriendRequestResponse {

    @Expose
    @SerializedName("data")
    private List<FriendRequestDetail> data;

    public List<FriendRequestDetail> getData() {
        return data;
    }

    /**
     * The other user of a pending request. is_sender is "1" when the user sent it and "2" when it
     * was received, which is the only case that can be accepted.
     */
    public class FriendRequestDetail {

        @Expose
        @SerializedName("from_user_id")
        private String fromUserId;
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
        @Expose
        @SerializedName("is_sender")
        private String isSender;

        public String getFromUserId() {
            return fromUserId;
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

        public String getIsSender() {
            return isSender;
        }
    }
}
