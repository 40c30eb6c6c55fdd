/*
 * A Parcelable event that carries a filter criteria and an int mode. The mode starts at 1 and can
 * be changed later. The parcel format is the mode and then the criteria, and the Parcel
 * constructor reads them back in that order.
 */
package com.aldevex.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.FilterCriteria;

public class VowAccountEvent implements Parcelable {
    public final static Parcelable.Creator<VowAccountEvent> CREATOR = new Creator<VowAccountEvent>() {
        @Override
        public VowAccountEvent createFromParcel(Parcel in) {
            return new VowAccountEvent(in);
        }

        @Override
        public VowAccountEvent[] newArray(int size) {
            return new VowAccountEvent[size];
        }
    };
    private FilterCriteria criteria;
    private int mode;

    /**
     * Stores the result of criteria.copy() instead of the argument itself. A null criteria leaves
     * the field null while mode is still set to 1.
     */
    public VowAccountEvent(FilterCriteria criteria) {
        this.mode = 1;
        if (criteria != null) {
            this.criteria = criteria.copy();
        }
    }

    public VowAccountEvent(Parcel in) {
        this.mode = in.readInt();
        // FilterCriteria's class loader is needed to rebuild the nested Parcelable.
        this.criteria = in.readParcelable(FilterCriteria.class.getClassLoader());
    }

    public FilterCriteria getCriteria() {
        return this.criteria;
    }

    public int getMode() {
        return this.mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mode);
        // The order here, mode then criteria, must match the Parcel constructor.
        dest.writeParcelable(this.criteria, 0);
    }
}
