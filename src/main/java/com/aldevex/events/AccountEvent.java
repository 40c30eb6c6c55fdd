/*
 * A Parcelable event that carries a user id and a status, plus a home annotation and a selected
 * flag that are filled in later. It can be passed through Android parcels: writeToParcel and the
 * protected Parcel constructor must read and write the four fields in the same order.
 */
package com.aldevex.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.search.HomeAnnotation;

public class AccountEvent implements Parcelable {

    /**
     * Android finds this CREATOR by reflection to rebuild instances from a Parcel, so its name and
     * its being public static are required.
     */
    public final static Parcelable.Creator<AccountEvent> CREATOR = new Creator<AccountEvent>() {
        @Override
        public AccountEvent createFromParcel(Parcel in) {
            return new AccountEvent(in);
        }

        @Override
        public AccountEvent[] newArray(int size) {
            return new AccountEvent[size];
        }
    };
    private int userId;
    private int status;
    private HomeAnnotation annotation;
    private boolean selected;

    /**
     * Leaves annotation null and selected false until the setters are called.
     */
    public AccountEvent(int userId, int status) {
        this.userId = userId;
        this.status = status;
    }

    public int getUserId() {
        return this.userId;
    }

    public int getStatus() {
        return this.status;
    }

    public HomeAnnotation getAnnotation() {
        return this.annotation;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setAnnotation(HomeAnnotation annotation) {
        this.annotation = annotation;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here, userId, status, annotation and then selected, must match the Parcel
        // constructor exactly, or the fields will read shifted values.
        dest.writeInt(this.userId);
        dest.writeInt(this.status);
        dest.writeParcelable(this.annotation, flags);
        // Parcel has no plain boolean write in this form, so the flag goes out as a byte, 1 or 0.
        dest.writeByte(this.selected ? (byte) 1 : (byte) 0);
    }

    protected AccountEvent(Parcel in) {
        this.userId = in.readInt();
        this.status = in.readInt();
        // The HomeAnnotation class loader is needed so the nested Parcelable can be found when it
        // is rebuilt.
        this.annotation = in.readParcelable(HomeAnnotation.class.getClassLoader());
        // Any nonzero byte reads back as true.
        this.selected = in.readByte() != 0;
    }
}
