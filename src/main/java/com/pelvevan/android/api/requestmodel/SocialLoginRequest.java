/*
 * Carries the profile data sent for a social login: contact details, device token and type, social
 * type, job title and company. Gson writes each private field under its JSON key. The class is
 * Parcelable, so writeToParcel and the Parcel constructor must move the eleven strings in the same
 * order. Every field has a setter, but only countryCode, email and phone have getters.
 */
package com.pelvevan.android.api.requestmodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SocialLoginRequest implements Parcelable {
    @Expose
    @SerializedName("country_code")
    private String countryCode;

    @Expose
    @SerializedName("device_token")
    private String deviceToken;

    @Expose
    @SerializedName("device_type")
    private String deviceType;

    @Expose
    @SerializedName("email")
    private String email;

    @Expose
    @SerializedName("first_name")
    private String firstName;

    @Expose
    @SerializedName("last_name")
    private String lastName;

    @Expose
    @SerializedName("phone")
    private String phone;

    @Expose
    @SerializedName("profile_image")
    private String profileImage;

    /**
     * Serialized under the key "socail_type" exactly as spelled here; changing that string changes
     * the JSON sent.
     */
    @Expose
    @SerializedName("socail_type")
    private String socialType;

    /**
     * jobTitle and company start as empty strings rather than null, so Gson includes them even
     * when unset. The other fields stay null until set and are left out, because Gson skips nulls
     * by default.
     */
    @Expose
    @SerializedName("job_title")
    private String jobTitle= "";

    @Expose
    @SerializedName("company")
    private String company= "";

    public SocialLoginRequest() {
    }

    /**
     * Reads in the same order that writeToParcel writes. A Parcel holding a null jobTitle or
     * company gives back null, not the empty default.
     */
    protected SocialLoginRequest(Parcel in) {
        countryCode = in.readString();
        deviceToken = in.readString();
        deviceType = in.readString();
        email = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        phone = in.readString();
        profileImage = in.readString();
        socialType = in.readString();
        jobTitle = in.readString();
        company = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any field added later must be written here and read in the Parcel constructor at the
        // same position, or every field after it shifts by one.
        dest.writeString(countryCode);
        dest.writeString(deviceToken);
        dest.writeString(deviceType);
        dest.writeString(email);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(phone);
        dest.writeString(profileImage);
        dest.writeString(socialType);
        dest.writeString(jobTitle);
        dest.writeString(company);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required static field through which Android rebuilds the object from a Parcel; it must keep
     * this name and stay public and static.
     */
    public static final Creator<SocialLoginRequest> CREATOR = new Creator<SocialLoginRequest>() {
        @Override
        public SocialLoginRequest createFromParcel(Parcel in) {
            return new SocialLoginRequest(in);
        }

        @Override
        public SocialLoginRequest[] newArray(int size) {
            return new SocialLoginRequest[size];
        }
    };

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setProfileImage(String profileImage) {
        this.profileImage = profileImage;
    }

    public void setSocialType(String socialType) {
        this.socialType = socialType;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public void setCompany(String company) {
        this.company = company;
    }
}
