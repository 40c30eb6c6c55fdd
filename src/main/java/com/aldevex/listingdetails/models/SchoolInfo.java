/*
 * Holds one school near a listing, read from JSON: name, district, type, grade range, distance as
 * text and an integer overall rating. getSummary joins three of those fields into a single display
 * line. The class parcels its fields in a fixed order.
 */
package com.aldevex.listingdetails.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.aldevex.listingdetails.JsonUtils;

public class SchoolInfo implements Parcelable {

    String name;

    String districtName;

    String schoolType;

    String gradeRange;

    String distance;

    int rating;

    public SchoolInfo(JsonObject jsonSchool) {
        name = JsonUtils.getString(jsonSchool, "name");
        districtName = JsonUtils.getString(jsonSchool, "district_name");
        schoolType = JsonUtils.getString(jsonSchool, "school_type");
        gradeRange = JsonUtils.getString(jsonSchool, "grade_range");
        distance = JsonUtils.getString(jsonSchool, "distance");
        // Rating is the only numeric field and comes from the "overall_rating" key.
        rating = JsonUtils.getInt(jsonSchool, "overall_rating");
    }

    public String getDistrictName() {
        return districtName;
    }

    /**
     * Separates type, grade range and distance with five spaces each, so "Public", "K-5" and "0.8
     * mi" give "Public     K-5     0.8 mi". A null field is appended as the text "null".
     */
    public String getSummary() {
        StringBuilder builder = new StringBuilder();
        builder.append(schoolType).append("     ");
        builder.append(gradeRange).append("     ");
        builder.append(distance);
        return builder.toString();
    }

    public String getName() {
        return name;
    }

    public int getRating() {
        return rating;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order matches the Parcel constructor: five strings, then the rating.
        dest.writeString(this.name);
        dest.writeString(this.districtName);
        dest.writeString(this.schoolType);
        dest.writeString(this.gradeRange);
        dest.writeString(this.distance);
        dest.writeInt(this.rating);
    }

    protected SchoolInfo(Parcel in) {
        this.name = in.readString();
        this.districtName = in.readString();
        this.schoolType = in.readString();
        this.gradeRange = in.readString();
        this.distance = in.readString();
        this.rating = in.readInt();
    }

    public static final Parcelable.Creator<SchoolInfo> CREATOR = new Parcelable.Creator<SchoolInfo>() {
        public SchoolInfo createFromParcel(Parcel source) {
            return new SchoolInfo(source);
        }

        public SchoolInfo[] newArray(int size) {
            return new SchoolInfo[size];
        }
    };
}
