/*
 * Carries one day index as a Parcelable event, so it can travel in a Bundle or Intent and be
 * rebuilt with the same value.
 */
package com.aldevex.listingdetails.events;

import android.os.Parcel;
import android.os.Parcelable;

public class OpenHouseDateEvent implements Parcelable {
    int dayIndex;

    public OpenHouseDateEvent(int index) {
        this.dayIndex = index;
    }

    public int getDayIndex() {
        return this.dayIndex;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The parcel constructor below must read fields in the order written here; with a single
        // int that is just the index.
        parcel.writeInt(dayIndex);
    }

    protected OpenHouseDateEvent(Parcel in) {
        this.dayIndex = in.readInt();
    }

    public static final Creator CREATOR = new Creator<OpenHouseDateEvent>() {
        public OpenHouseDateEvent createFromParcel(Parcel source) {
            return new OpenHouseDateEvent(source);
        }

        public OpenHouseDateEvent[] newArray(int size) {
            return new OpenHouseDateEvent[size];
        }
    };
}
