/*
 * Gson model of a post's comment list that also writes itself to and reads itself from a Parcel,
 * handing each comment to Datum___.
 */
package com.pelvevan.android.model.facebook;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The comments edge of a post. Parcelable so a post's comments can go to the post screen in a
 * Bundle.
 */
public class Comments implements Parcelable {

    @Expose
    @SerializedName("data")
    private List<Datum___> data;

    protected Comments(Parcel in) {
        // Reads the list that writeToParcel wrote. createTypedArrayList needs the element CREATOR
        // and gives an ArrayList, or null when a null list was written.
        data = in.createTypedArrayList(Datum___.CREATOR);
    }

    public List<Datum___> getData() {
        return data;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Its form must match the Parcel constructor.
        dest.writeTypedList(data);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Comments> CREATOR = new Creator<Comments>() {
        @Override
        public Comments createFromParcel(Parcel in) {
            return new Comments(in);
        }

        @Override
        public Comments[] newArray(int size) {
            return new Comments[size];
        }
    };
}
