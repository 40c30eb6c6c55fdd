/*
 * Holds a nearby point of interest: its name, its coordinates and a numeric category. It is built
 * from a JSON object plus a category name that the caller supplies separately. parseCategory turns
 * that name into the integer code and is public static, so it can be used without an instance. The
 * fields are parcelled in a fixed order.
 */
package com.aldevex.listingdetails.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.aldevex.listingdetails.JsonUtils;

public class AmenityData implements Parcelable {

    String name;

    double latitude;

    double longitude;

    int category;

    public AmenityData(JsonObject jsonAmenity, String categoryString) {
        this.name = JsonUtils.getString(jsonAmenity, "name");
        // Coordinates come from the short keys "lat" and "lon".
        this.latitude = JsonUtils.getDouble(jsonAmenity, "lat");
        this.longitude = JsonUtils.getDouble(jsonAmenity, "lon");
        this.category = parseCategory(categoryString);
    }

    // categories: 0 coffee (also the default), 1 food, 2 fun, 3 schools, 4 shopping
    public static int parseCategory(String categoryString) {

        // Comparison ignores case, so "food" or "Food" give 1. Null or an unknown name keeps this
        // starting 0 and so cannot be told apart from coffee.
        int category = 0;

        if ("COFFEE".equalsIgnoreCase(categoryString)) {
            category = 0;
        } else if ("FOOD".equalsIgnoreCase(categoryString)) {
            category = 1;
        } else if ("FUN".equalsIgnoreCase(categoryString)) {
            category = 2;
        } else if ("SCHOOLS".equalsIgnoreCase(categoryString)) {
            category = 3;
        } else if ("SHOPPING".equalsIgnoreCase(categoryString)) {
            category = 4;
        }

        return category;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public int getCategory() {
        return category;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor reads: name, latitude, longitude, category.
        dest.writeString(this.name);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeInt(this.category);
    }

    protected AmenityData(Parcel in) {
        this.name = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.category = in.readInt();
    }

    public static final Parcelable.Creator<AmenityData> CREATOR = new Parcelable.Creator<AmenityData>() {
        public AmenityData createFromParcel(Parcel source) {
            return new AmenityData(source);
        }

        public AmenityData[] newArray(int size) {
            return new AmenityData[size];
        }
    };
}
