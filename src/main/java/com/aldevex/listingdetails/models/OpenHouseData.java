/*
 * Pairs two strings with an active flag and parcels them in that order, the flag as a byte where 1
 * means true.
 */
package com.aldevex.listingdetails.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

public class OpenHouseData extends Pair<String, String> implements Parcelable {

    boolean isActive;

    public OpenHouseData(String first, String second, boolean active) {
        super(first, second);
        isActive = active;
    }

    public boolean isActive() {
        return isActive;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.first);
        dest.writeString(this.second);
        dest.writeByte(this.isActive ? (byte) 1 : (byte) 0);
    }

    protected OpenHouseData(Parcel in) {
        // Pair's fields are final, so the strings are read inside the super call; left-to-right
        // argument evaluation keeps first before second.
        super(in.readString(), in.readString());
        this.isActive = in.readByte() == 1;
    }

    public static final Parcelable.Creator<OpenHouseData> CREATOR = new Parcelable.Creator<OpenHouseData>() {
        public OpenHouseData createFromParcel(Parcel source) {
            return new OpenHouseData(source);
        }

        public OpenHouseData[] newArray(int size) {
            return new OpenHouseData[size];
        }
    };
}
