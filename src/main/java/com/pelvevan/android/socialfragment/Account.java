/*
 * Holds one linked social account's tokens and profile fields. Gson fills it from the JSON keys
 * named in @SerializedName, and it travels between screens as a Parcelable. The parcel constructor
 * reads the eight strings in the same order writeToParcel writes them, so adding or reordering a
 * field means changing both methods together.
 */
package com.pelvevan.android.socialfragment;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Account implements Parcelable{
    @SerializedName("tokenSecret")
    @Expose
    private String tokenSecret;

    @SerializedName("imageUrl")
    @Expose
    private String imageUrl;

    @SerializedName("userId")
    @Expose
    private String userId;

    @SerializedName("accountType")
    @Expose
    private String accountType;

    @SerializedName("userName")
    @Expose
    private String userName;

    @SerializedName("token")
    @Expose
    private String token;

    @SerializedName("userType")
    @Expose
    private String userType;

    @SerializedName("email")
    @Expose
    private String email;

    /**
     * Gson and callers that fill the object through setters need this empty constructor.
     */
    public Account(){

    }

    /**
     * Parcel reads are positional: this sequence must stay identical to the one in writeToParcel,
     * or values land in the wrong fields.
     */
    protected Account(Parcel in) {
        tokenSecret = in.readString();
        imageUrl = in.readString();
        userId = in.readString();
        accountType = in.readString();
        userName = in.readString();
        token = in.readString();
        userType = in.readString();
        email = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tokenSecret);
        dest.writeString(imageUrl);
        dest.writeString(userId);
        dest.writeString(accountType);
        dest.writeString(userName);
        dest.writeString(token);
        dest.writeString(userType);
        dest.writeString(email);
    }

    @Override
    public int describeContents() {
        // Returns 0 because the object holds only strings and no file descriptors.
        return 0;
    }

    /**
     * Android needs this static CREATOR to rebuild the object, for example when AddPostFragment
     * calls getParcelable on its arguments.
     */
    public static final Creator<Account> CREATOR = new Creator<Account>() {
        @Override
        public Account createFromParcel(Parcel in) {
            return new Account(in);
        }

        @Override
        public Account[] newArray(int size) {
            return new Account[size];
        }
    };

    public String getTokenSecret() {
        return tokenSecret;
    }

    public void setTokenSecret(String tokenSecret) {
        this.tokenSecret = tokenSecret;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public void setEmail(String email) {
        this.email = email;
    }


    /**
     * Whenever an Account is turned into text it shows as its user name, which can be null.
     */
    @Override
    public String toString() {
        return userName;
    }
}
