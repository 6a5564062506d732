/*
 * Gson model of one comment that can also pass through a Parcel. The constructor reads, and
 * writeToParcel writes, the author, then the text, then the time.
 */
package com.pelvevan.android.model.facebook;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One comment: its author, text and creation time.
 */
public class Datum___ implements Parcelable {

    @Expose
    @SerializedName("from")
    private From from;
    @Expose
    @SerializedName("message")
    private String message;
    @Expose
    @SerializedName("created_time")
    private String createdTime;

    protected Datum___(Parcel in) {
        // The author is read with From's class loader so its CREATOR can be found; a null author
        // comes back null.
        from = in.readParcelable(From.class.getClassLoader());
        message = in.readString();
        createdTime = in.readString();
    }

    public From getFrom() {
        return from;
    }

    public String getMessage() {
        return message;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must stay author, message, time to match the Parcel constructor, so adding a
        // field means changing both.
        dest.writeParcelable(from, flags);
        dest.writeString(message);
        dest.writeString(createdTime);
    }

    @Override
    public int describeContents() {
        // 0 because the contents hold no file descriptors.
        return 0;
    }

    public static final Creator<Datum___> CREATOR = new Creator<Datum___>() {
        @Override
        public Datum___ createFromParcel(Parcel in) {
            return new Datum___(in);
        }

        @Override
        public Datum___[] newArray(int size) {
            return new Datum___[size];
        }
    };
}
