/*
 * Holds one row of a listing's history timeline: a dot colour string, a dot shape type, a date, an
 * event label and a price, all read as strings from JSON. DotType.findType maps the dot_type text
 * to an enum constant, and the same lookup restores it when unparcelling.
 */
package com.aldevex.listingdetails.models;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.aldevex.listingdetails.JsonUtils;

public class HistoryRowData implements Parcelable {

    public static enum DotType {

        Start,
        Both,
        End,
        Single;

        /**
         * Matches on the constant name ignoring case, so "start" gives Start; null or an unknown
         * value returns null rather than throwing.
         */
        public static DotType findType(String value) {
            for (DotType type : DotType.values()) {
                if (type.name().equalsIgnoreCase(value)) {
                    return type;
                }
            }
            return null;
        }
    }

    String dotColor;
    DotType dotType;
    String date;
    String event;
    String price;

    public HistoryRowData(JsonObject json) {
        dotColor = JsonUtils.getString(json, "dot_color");
        dotType = DotType.findType(JsonUtils.getString(json, "dot_type"));
        date = JsonUtils.getString(json, "date");
        event = JsonUtils.getString(json, "event");
        price = JsonUtils.getString(json, "price");
    }

    public String getDate() {
        return date;
    }

    /**
     * Parsed on each call with Color.parseColor, which throws IllegalArgumentException for a
     * colour string it cannot read.
     */
    public int getDotColorInt() {
        return Color.parseColor(dotColor);
    }

    public DotType getDotType() {
        return dotType;
    }

    public String getEvent() {
        return event;
    }

    public String getPrice() {
        return price;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.dotColor);
        // String.valueOf writes "null" for a missing type. On reading, "null" matches no constant
        // and findType returns null again, so the field round-trips.
        dest.writeString(String.valueOf(this.dotType));
        dest.writeString(this.date);
        dest.writeString(this.event);
        dest.writeString(this.price);
    }

    protected HistoryRowData(Parcel in) {
        this.dotColor = in.readString();
        this.dotType = DotType.findType(in.readString());
        this.date = in.readString();
        this.event = in.readString();
        this.price = in.readString();
    }

    public static final Parcelable.Creator<HistoryRowData> CREATOR = new Parcelable.Creator<HistoryRowData>() {
        public HistoryRowData createFromParcel(Parcel source) {
            return new HistoryRowData(source);
        }

        public HistoryRowData[] newArray(int size) {
            return new HistoryRowData[size];
        }
    };
}
