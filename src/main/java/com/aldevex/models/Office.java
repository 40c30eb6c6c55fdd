/*
 * Holds an office's contact and address details and carries them across Android components as a
 * Parcelable. Setters turn null into an empty string. The street, line-2, city and state-zip
 * getters also return an empty string when the field is null or empty, while the other getters
 * return the stored value, which is null if never set. writeToParcel and Office(Parcel) handle
 * thirteen strings in one fixed order that must stay identical in both.
 */
package com.aldevex.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class Office implements Parcelable {

    private String addressLine2;
    private String city;
    private String email;
    /**
     * fax, mobile and pager have no setters here, so their values are set only by Office(Parcel).
     */
    private String fax;
    private String logoUrl;
    private String mobile;
    /**
     * Has a setter and travels through the parcel, but has no getter in this class.
     */
    private String officeKey;
    private String officeName;
    private String pager;
    private String phone;
    private String streetAddress;
    private String stateZip;
    private String website;

    public String getAddressLine2() {
        // TextUtils.isEmpty covers both null and "", so address formatting always receives a
        // non-null string.
        return (!TextUtils.isEmpty(this.addressLine2) ? this.addressLine2 : "");
    }
    public String getCity() {
        return (!TextUtils.isEmpty(this.city) ? this.city : "");
    }
    public String getEmail() {
        return email;
    }
    public String getLogoUrl() {
        return logoUrl;
    }
    public String getOfficeName() {
        return officeName;
    }
    public String getPhone() {
        return phone;
    }
    public String getStreetAddress() {
        return (!TextUtils.isEmpty(this.streetAddress) ? this.streetAddress : "");
    }
    public String getStateZip() {
        return (!TextUtils.isEmpty(this.stateZip) ? this.stateZip : "");
    }
    public String getWebsite() {
        return website;
    }

    public void setAddressLine2(String a) { this.addressLine2 = (a != null ? a : ""); }
    public void setCity(String a) { this.city = (a != null ? a : ""); }
    public void setEmail(String e) { this.email = (e != null ? e : ""); }
    public void setLogoUrl(String s) { this.logoUrl = (s != null ? s : ""); }
    public void setOfficeKey(String s) { this.officeKey = (s != null ? s : ""); }
    public void setOfficeName(String n) { this.officeName = (n != null ? n : ""); }
    public void setPhone(String n) { this.phone = (n != null ? n : ""); }
    public void setStateZip(String a) { this.stateZip = (a != null ? a : ""); }
    public void setStreetAddress(String s) { this.streetAddress = (s != null ? s : ""); }
    public void setWebsite(String w) { this.website = (w != null ? w : ""); }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order fixes the parcel layout. Office(Parcel) reads the same thirteen fields in
        // this sequence, and swapping two lines silently mixes up values.
        out.writeString(officeKey);
        out.writeString(website);
        out.writeString(addressLine2);
        out.writeString(streetAddress);
        out.writeString(city);
        out.writeString(stateZip);
        out.writeString(phone);
        out.writeString(email);
        out.writeString(officeName);
        out.writeString(fax);
        out.writeString(mobile);
        out.writeString(pager);
        out.writeString(logoUrl);
    }

    public Office() {}

    /**
     * Private, so parcels become Office objects only through CREATOR.
     */
    private Office(Parcel in) {
        officeKey = in.readString();
        website = in.readString();
        addressLine2 = in.readString();
        streetAddress = in.readString();
        city = in.readString();
        stateZip = in.readString();
        phone = in.readString();
        email = in.readString();
        officeName = in.readString();
        fax = in.readString();
        mobile = in.readString();
        pager = in.readString();
        logoUrl = in.readString();
    }

    public static final Parcelable.Creator<Office> CREATOR = new Parcelable.Creator<Office>() {

        @Override
        public Office createFromParcel(Parcel source) {
            return new Office(source);
        }

        @Override
        public Office[] newArray(int size) {
            return new Office[size];
        }
    };
}
