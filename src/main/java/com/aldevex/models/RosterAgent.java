/*
 * Represents a roster agent read from JSON by Gson, using the SerializedName key on each field,
 * and passed between Android components as an Agent. Email and phone are not stored in fields but
 * looked up by action type in the list of RosterAgentExtra entries. addLocationToExtras and
 * addOfficeNameToExtras can append location and office rows to that list. writeToParcel and
 * RosterAgent(Parcel) must keep the same field order, ending with the branding flag as a byte and
 * the extras as a typed list.
 */
package com.aldevex.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RosterAgent extends Agent {

    @SerializedName("id")
    private String mAgentId;
    @SerializedName("mls_id")
    private String mMlsId;
    @SerializedName("first_name")
    private String mFirstName;
    @SerializedName("last_name")
    private String mLastName;
    @SerializedName("name")
    private String mName;
    @SerializedName("location")
    private String mLocation;
    @SerializedName("office_name")
    private String mOfficeName;
    @SerializedName("license_number")
    private String mLicenseNumber;
    @SerializedName("photo_url")
    private String mImageUrl;
    @SerializedName("agent_listings")
    private String mAgentListingId;
    @SerializedName("chat_recipient_id")
    private String mChatRecipientId;
    @SerializedName("app_dist")
    private boolean mIsBrandingAllowed;

    @SerializedName("extra")
    private List<RosterAgentExtra> mExtras;

    public static final String LABEL_LOCATION = "Location";
    public static final String LABEL_OFFICE = "Office";

    protected RosterAgent(Parcel in) {
        mAgentId = in.readString();
        mMlsId = in.readString();
        mFirstName = in.readString();
        mLastName = in.readString();
        mName = in.readString();
        mLocation = in.readString();
        mOfficeName = in.readString();
        mLicenseNumber = in.readString();
        mImageUrl = in.readString();
        mAgentListingId = in.readString();
        mChatRecipientId = in.readString();
        // The boolean is stored as one byte, matching writeToParcel, and any non-zero byte reads
        // as true.
        mIsBrandingAllowed = in.readByte() != 0;
        // createTypedArrayList with RosterAgentExtra.CREATOR pairs with writeTypedList in
        // writeToParcel.
        mExtras = in.createTypedArrayList(RosterAgentExtra.CREATOR);
    }

    /**
     * Scans extras in list order and returns the value of the first entry whose action type
     * matches. A null list or no match gives "". For example, with actions "tel:1" then "tel:2",
     * the first entry's value is returned.
     */
    private String getExtraByType(RosterAgentExtra.Action action) {
        if (mExtras == null) return "";

        for (RosterAgentExtra extra : mExtras) {
            if (extra.getActionType() == action)
                return extra.getValue();
        }

        return "";
    }

    /**
     * Appends a row labelled Location with a null action, which getActionType reports as UNKNOWN,
     * so email and phone lookups skip it. Each call appends again with no duplicate check, and an
     * empty location adds nothing.
     */
    public void addLocationToExtras() {
        if (!TextUtils.isEmpty(mLocation))
            mExtras.add(new RosterAgentExtra(LABEL_LOCATION, mLocation, null));
    }

    public void addOfficeNameToExtras() {
        if (!TextUtils.isEmpty(mOfficeName))
            mExtras.add(new RosterAgentExtra(LABEL_OFFICE, mOfficeName, null));
    }

    @Override
    public String getAgentId() {
        return mAgentId;
    }

    public String getAgentListingsId() {
        return mAgentListingId;
    }

    @Override
    public boolean isAgentEnabled() {
        return true;
    }

    public String getChatRecipientId() {
        return mChatRecipientId;
    }

    @Override
    public String getEmail() {
        return getExtraByType(RosterAgentExtra.Action.EMAIL);
    }

    public List<RosterAgentExtra> getExtras() {
        return mExtras;
    }

    @Override
    public String getFirstName() {
        return mFirstName;
    }

    public String getHsAgentId() {
        return mAgentId == null ? "" : mAgentId;
    }

    /**
     * Takes the first character of each non-empty name. First name "Ab" and last name "Cd" give
     * "AC", and an empty first name gives just "C".
     */
    public String getInitials() {
        String s1 = !TextUtils.isEmpty(mFirstName) ? mFirstName.substring(0,1) : "";
        String s2 = !TextUtils.isEmpty(mLastName) ? mLastName.substring(0,1) : "";
        return String.format("%s%s", s1, s2);
    }

    @Override
    public String getLastName() { return mLastName; }

    @Override
    public String getLicenseNumber() {
        return mLicenseNumber;
    }

    public String getLocation() { return mLocation; }

    @Override
    public String getMlsAgentId() {
        return mMlsId == null ? "" : mMlsId;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getOfficeName() {
        return mOfficeName;
    }

    /**
     * Same lookup as getPrimaryPhone: both return the value of the first extra whose action type
     * is PHONE, that is, whose action is "tel" or starts with "tel:".
     */
    @Override
    public String getPhoneNumber() {
        return getExtraByType(RosterAgentExtra.Action.PHONE);
    }

    @Override
    public String getPhotoUrl() {
        return mImageUrl == null ? "" : mImageUrl;
    }

    @Override
    public String getPrimaryPhone() {
        return getExtraByType(RosterAgentExtra.Action.PHONE);
    }

    public boolean isBrandingAllowed() {
        return mIsBrandingAllowed;
    }

    public boolean isMyListingsEnabled() {
        return !TextUtils.isEmpty(mAgentListingId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mAgentId);
        out.writeString(mMlsId);
        out.writeString(mFirstName);
        out.writeString(mLastName);
        out.writeString(mName);
        out.writeString(mLocation);
        out.writeString(mOfficeName);
        out.writeString(mLicenseNumber);
        out.writeString(mImageUrl);
        out.writeString(mAgentListingId);
        out.writeString(mChatRecipientId);
        out.writeByte((byte) (mIsBrandingAllowed ? 1 : 0));
        out.writeTypedList(mExtras);
    }

    public static final Parcelable.Creator<RosterAgent> CREATOR = new Parcelable.Creator<RosterAgent>() {

        @Override
        public RosterAgent createFromParcel(Parcel source) {
            return new RosterAgent(source);
        }

        @Override
        public RosterAgent[] newArray(int size) {
            return new RosterAgent[size];
        }
    };
}
