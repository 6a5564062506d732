/*
 * Holds one user or group record parsed by Gson from a response, and lets it be passed between
 * Android components as a Parcelable. Gson builds it through the no-argument constructor, so the
 * field initializers supply empty strings and empty lists for keys missing from the JSON.
 * writeToParcel and the Parcel constructor must handle fields in exactly the same order, because a
 * Parcel stores values without names. The record carries current and old email, phone and address
 * lists, typed by nested classes of LoginResponse.
 */
package com.pelvevan.android.api.responsemodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Data implements Parcelable {


    /**
     * Android looks up this static field by name to rebuild Data objects from a Parcel. It
     * delegates to the Parcel constructor.
     */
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
    @Expose
    @SerializedName("user_id")
    private String userId = "";
    @Expose
    @SerializedName("via_id")
    private String viaId = "";
    /**
     * groupImage and profileImage have no initializer, so unlike the other strings they stay null
     * when the JSON lacks them.
     */
    @Expose
    @SerializedName("group_image")
    private String groupImage;
    @Expose
    @SerializedName("is_sender")
    private String isSender = "";
    @Expose
    @SerializedName("group_name")
    private String groupName = "";
    @Expose
    @SerializedName("group_id")
    private String groupId = "";
    /**
     * groupPermission also starts null, whereas the six email, phone and address lists start
     * empty.
     */
    @Expose
    @SerializedName("group_permission")
    private List<String> groupPermission;
    @Expose
    @SerializedName("first_name")
    private String firstName = "";
    @Expose
    @SerializedName("last_name")
    private String lastName = "";
    @Expose
    @SerializedName("username")
    private String username = "";
    @Expose
    @SerializedName("ref_code")
    private String refCode = "";
    @Expose
    @SerializedName("request_type")
    private String requestType = "";
    @Expose
    @SerializedName("profile_image")
    private String profileImage;
    /**
     * The JSON key is the singular email, but its value is an array of LoginResponse.Email
     * objects; phone and address follow the same pattern.
     */
    @Expose
    @SerializedName("email")
    private List<LoginResponse.Email> emails = new ArrayList<>();
    @Expose
    @SerializedName("phone")
    private List<LoginResponse.Phone> phones = new ArrayList<>();
    @Expose
    @SerializedName("address")
    private List<LoginResponse.Address> addresses = new ArrayList<>();
    @Expose
    @SerializedName("old_email")
    private List<LoginResponse.Email> oldEmails = new ArrayList<>();
    @Expose
    @SerializedName("old_phone")
    private List<LoginResponse.Phone> oldPhones = new ArrayList<>();
    @Expose
    @SerializedName("old_address")
    private List<LoginResponse.Address> oldAddresses = new ArrayList<>();
    @Expose
    @SerializedName("job_title")
    private String jobTitle = "";
    @Expose
    @SerializedName("company")
    private String company = "";

    /**
     * Reads fields in writeToParcel's order, not declaration order; for example, profileImage
     * comes after the six lists. Adding a field means inserting the read and the write at the same
     * position in both methods. A mismatch shifts every later value into the wrong field.
     */
    protected Data(Parcel in) {
        userId = in.readString();
        viaId = in.readString();
        groupImage = in.readString();
        isSender = in.readString();
        groupName = in.readString();
        groupId = in.readString();
        // createStringArrayList and createTypedArrayList return null when a null list was written,
        // so a null list survives the round trip as null rather than empty.
        groupPermission = in.createStringArrayList();
        firstName = in.readString();
        lastName = in.readString();
        username = in.readString();
        refCode = in.readString();
        requestType = in.readString();
        // Each typed list is rebuilt with its element class's CREATOR, so LoginResponse.Email,
        // Phone and Address must read back exactly what they write.
        emails = in.createTypedArrayList(LoginResponse.Email.CREATOR);
        phones = in.createTypedArrayList(LoginResponse.Phone.CREATOR);
        addresses = in.createTypedArrayList(LoginResponse.Address.CREATOR);
        oldEmails = in.createTypedArrayList(LoginResponse.Email.CREATOR);
        oldPhones = in.createTypedArrayList(LoginResponse.Phone.CREATOR);
        oldAddresses = in.createTypedArrayList(LoginResponse.Address.CREATOR);
        profileImage = in.readString();
        jobTitle = in.readString();
        company = in.readString();
    }

    /**
     * Gson uses this constructor, so the defaults above apply to parsed objects. An object rebuilt
     * from a Parcel takes every value, nulls included, from the Parcel.
     */
    public Data() {
    }

    public String getProfileImage() {
        return profileImage;
    }

    /**
     * Writes every field, including the old_ lists and the permission list, so the object rebuilt
     * on the other side holds the same values.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(viaId);
        dest.writeString(groupImage);
        dest.writeString(isSender);
        dest.writeString(groupName);
        dest.writeString(groupId);
        dest.writeStringList(groupPermission);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(username);
        dest.writeString(refCode);
        dest.writeString(requestType);
        dest.writeTypedList(emails);
        dest.writeTypedList(phones);
        dest.writeTypedList(addresses);
        dest.writeTypedList(oldEmails);
        dest.writeTypedList(oldPhones);
        dest.writeTypedList(oldAddresses);
        dest.writeString(profileImage);
        dest.writeString(jobTitle);
        dest.writeString(company);
    }

    public String getUserId() {
        return userId;
    }

    public String getViaId() {
        return viaId;
    }

    public String getIsSender() {
        return isSender;
    }

    public String getGroupId() {
        return groupId;
    }

    /**
     * Relation of the looked-up user to the asker: "0" none, "1" request sent by the asker, "2"
     * request received by the asker, "3" friends.
     */
    public String getRequestType() {
        return requestType;
    }

    public List<String> getGroupPermission() {
        return groupPermission;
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

    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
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

    public String getJobTitle() {
        return jobTitle;
    }

    public String getCompany() {
        return company;
    }

    /**
     * Lists print through their own toString, so how much element detail appears depends on the
     * LoginResponse classes.
     */
    @Override
    public String toString() {
        return "Data{" +
                "userId='" + userId + '\'' +
                ", viaId='" + viaId + '\'' +
                ", groupImage='" + groupImage + '\'' +
                ", isSender='" + isSender + '\'' +
                ", groupName='" + groupName + '\'' +
                ", groupId='" + groupId + '\'' +
                ", groupPermission=" + groupPermission +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", username='" + username + '\'' +
                ", refCode='" + refCode + '\'' +
                ", requestType='" + requestType + '\'' +
                ", email=" + emails +
                ", phone=" + phones +
                ", address=" + addresses +
                ", old_email=" + oldEmails +
                ", old_phone=" + oldPhones +
                ", old_address=" + oldAddresses +
                ", profileImage='" + profileImage+ '\'' +
                ", jobTitle='" + jobTitle + '\'' +
                ", company='" + company + '\'' +
                '}';
    }
}
