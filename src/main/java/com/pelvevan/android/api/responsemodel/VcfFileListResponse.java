package com.pelvevan.android.api.responsemodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of the backup file list: one Datum per VCF backup the user has stored on the server.
 */
public class VcfFileListResponse extends StatusMessageResponse {

    @Expose
    @SerializedName("data")
    private List<Datum> data;

    public List<Datum> getData() {
        return data;
    }

    /**
     * One stored backup. It goes to RestoreContactService as an intent extra, so it is a static
     * Parcelable. vcf_date is the upload time in epoch milliseconds, as a string.
     */
    public static class Datum implements Parcelable {

        @Expose
        @SerializedName("vcf_id")
        private String vcfId;
        @Expose
        @SerializedName("file_name")
        private String fileName;
        @Expose
        @SerializedName("vcf_date")
        private String vcfDate;

        protected Datum(Parcel in) {
            vcfId = in.readString();
            fileName = in.readString();
            vcfDate = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(vcfId);
            dest.writeString(fileName);
            dest.writeString(vcfDate);
        }

        @Override
        public int describeContents() {
            return 0;
        }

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

        public String getVcfId() {
            return vcfId;
        }

        public String getFileName() {
            return fileName;
        }

        public String getVcfDate() {
            return vcfDate;
        }
    }
}
