/*
 * Carries a contact-verification reply whose JSON fields status, first_name and last_name are
 * mapped by Gson annotations. It exposes the status as an enum and the two names as one string.
 * The same three fields are parcelled in the order the Parcel constructor reads them.
 */
package com.aldevex.chat.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.aldevex.models.ResponseBase;

public class ContactVerification extends ResponseBase implements Parcelable {

    public enum VerificationStatus {
        OK("ok"),
        VERIFY("verify"),
        REJECT("reject");

        String name;
        VerificationStatus(String name) {
            this.name = name;
        }
    }

    @SerializedName("status")
    private String mStatus;

    @SerializedName("first_name")
    private String mFirstName;

    @SerializedName("last_name")
    private String mLastName;

    public ContactVerification() {
    }

    /**
     * Joins first and last name with a space and trims the result, so an empty first name yields
     * just the last name.
     */
    public String getFullName() {
        return String.format("%s %s", mFirstName, mLastName).trim();
    }

    /**
     * Compares the raw status with each constant's wire name. A null or unrecognised status falls
     * back to OK.
     */
    public VerificationStatus getStatus() {
        for (VerificationStatus s : VerificationStatus.values()) {
            if (s.name.equals(mStatus)) {
                return s;
            }
        }
        return VerificationStatus.OK;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mFirstName);
        dest.writeString(mLastName);
        dest.writeString(mStatus);
    }

    protected ContactVerification(Parcel in) {
        mFirstName = in.readString();
        mLastName = in.readString();
        mStatus = in.readString();
    }

    public static final Creator<ContactVerification> CREATOR = new Creator<ContactVerification>() {
        @Override
        public ContactVerification createFromParcel(Parcel source) {
            return new ContactVerification(source);
        }

        @Override
        public ContactVerification[] newArray(int size) {
            return new ContactVerification[size];
        }
    };
}
