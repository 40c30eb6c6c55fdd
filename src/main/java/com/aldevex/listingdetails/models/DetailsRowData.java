/*
 * Stores one label/value row as a Pair, plus an optional Action derived from an action string; the
 * action is null when the string resolves to no known type.
 */
package com.aldevex.listingdetails.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

public class DetailsRowData extends Pair<String, String> implements Parcelable {

    Action action;

    public DetailsRowData(String first, String second, String action) {
        super(first, second);
        // For a copy row the value in second becomes the data, so copying puts the shown value on
        // the clipboard; any other action string is its own data and title.
        if ("copy".equalsIgnoreCase(action)) {
            this.action = new Action(action, second);
        } else {
            this.action = new Action(action);
        }
        if (this.action.getActionType() == -1) {
            this.action = null;
        }
    }

    public boolean isCopy() {
        return action != null && action.getActionType() == 0;
    }

    public Action getAction() {
        return action;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.first);
        dest.writeString(this.second);
        dest.writeParcelable(this.action, flags);
    }

    protected DetailsRowData(Parcel in) {
        // Pair's fields are final, so both strings must be read inside the super call; Java
        // evaluates the arguments left to right, giving first and then second.
        super(in.readString(), in.readString());
        this.action = in.readParcelable(Action.class.getClassLoader());
    }

    public static final Parcelable.Creator<DetailsRowData> CREATOR = new Parcelable.Creator<DetailsRowData>() {
        public DetailsRowData createFromParcel(Parcel source) {
            return new DetailsRowData(source);
        }

        public DetailsRowData[] newArray(int size) {
            return new DetailsRowData[size];
        }
    };
}
