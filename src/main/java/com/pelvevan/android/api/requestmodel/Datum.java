/*
 * Parcelable group entry with an id, name, image and default flag, filled by Gson from keys such
 * as "user_group_id" and able to be written to and read back from a Parcel. writeToParcel and the
 * Parcel constructor must handle the fields in the same order. equals and hashCode compare all
 * four fields using null-safe checks.
 */
package com.pelvevan.android.api.requestmodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Datum implements Parcelable {

    @Expose
    @SerializedName("user_group_id")
    private String userGroupId;
    @Expose
    @SerializedName("group_name")
    private String groupName;
    @Expose
    @SerializedName("group_image")
    private String groupImage;
    @Expose
    @SerializedName("is_default")
    private boolean isDefault;

    protected Datum(Parcel in) {
        userGroupId = in.readString();
        groupName = in.readString();
        groupImage = in.readString();
        // The boolean travels as one byte: writeToParcel stores 1 for true and 0 for false, and
        // any non-zero byte reads back as true.
        isDefault = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor exactly. Swapping two writes would, for
        // example, put the group name into userGroupId when the object is read back.
        dest.writeString(userGroupId);
        dest.writeString(groupName);
        dest.writeString(groupImage);
        dest.writeByte((byte) (isDefault ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    /**
     * Android looks up this static field by name to recreate Datum objects, so it must stay
     * public, static and named CREATOR.
     */
    public static final Creator<Datum> CREATOR = new Creator<Datum>() {
        @Override
        public Datum createFromParcel(Parcel in) {
            return new Datum(in);
        }

        @Override
        public Datum[] newArray(int size) {
            return new Datum[size];
        }
    };

    /**
     *
     * @return
     *     The userGroupId
     */
    public String getUserGroupId() {
        return userGroupId;
    }

    /**
     *
     * @return
     *     The groupName
     */
    public String getGroupName() {
        return groupName;
    }

    /**
     *
     * @return
     *     The groupImage
     */
    public String getGroupImage() {
        return groupImage;
    }

    /**
     *
     * @return
     *     The isDefault
     */
    public boolean isDefault() {
        return isDefault;
    }

    @Override
    public String toString() {
        return "Datum{" +
                "userGroupId='" + userGroupId + '\'' +
                ", groupName='" + groupName + '\'' +
                ", groupImage='" + groupImage + '\'' +
                ", isDefault=" + isDefault +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Datum datum = (Datum) o;

        // Two strings match when both are null or when they are equal by value.
        if (isDefault != datum.isDefault) return false;
        if (getUserGroupId() != null ? !getUserGroupId().equals(datum.getUserGroupId()) : datum.getUserGroupId() != null)
            return false;
        if (getGroupName() != null ? !getGroupName().equals(datum.getGroupName()) : datum.getGroupName() != null)
            return false;
        return getGroupImage() != null ? getGroupImage().equals(datum.getGroupImage()) : datum.getGroupImage() == null;

    }

    @Override
    public int hashCode() {
        // Folds the fields in the same order as equals with multiplier 31, using 0 for a null
        // string and 1 or 0 for the flag. For example, all strings null and isDefault true give
        // ((0*31+0)*31+0)*31+1 = 1.
        int result = getUserGroupId() != null ? getUserGroupId().hashCode() : 0;
        result = 31 * result + (getGroupName() != null ? getGroupName().hashCode() : 0);
        result = 31 * result + (getGroupImage() != null ? getGroupImage().hashCode() : 0);
        result = 31 * result + (isDefault ? 1 : 0);
        return result;
    }
}
