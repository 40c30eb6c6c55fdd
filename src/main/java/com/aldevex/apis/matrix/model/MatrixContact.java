/*
 * Contact record whose seven scalar fields are bound from JSON by Gson through their serialized
 * names, while its three transient lists (carts, saved searches, auto emails) are attached
 * afterwards through setters. Equality compares the string form of the numeric id, ignoring case,
 * against any IMraContact. For parcelling, writeToParcel emits the seven scalars and then the
 * three lists, and the private Parcel constructor must read them back in exactly that order.
 */
package com.aldevex.apis.matrix.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.aldevex.apis.ApiManager;
import com.aldevex.apis.IMraContact;
import com.aldevex.apis.MraCartInfo;
import com.aldevex.models.ResponseBase;

import java.util.ArrayList;
import java.util.List;

public class MatrixContact extends ResponseBase implements IMraContact, Parcelable {
	@SerializedName("ID")
	private int mId;

	@SerializedName("FirstName")
	private String mFirstName;

	@SerializedName("LastName")
	private String mLastName;

	@SerializedName("Email")
	private String mEmailAddress;

	@SerializedName("PhoneHome")
	private String mPrimaryPhone;

	@SerializedName("PhoneMobile")
	private String mCellPhone;

	@SerializedName("PhoneOffice")
	private String mOfficePhone;

	/**
	 * Transient, so Gson neither reads nor writes these three lists; they stay null until a setter
	 * or the Parcel constructor fills them.
	 */
	private transient List<MraCartInfo> mCarts;
    private transient List<MraCartInfo> mSavedSearches;
    private transient List<MraCartInfo> mAutoEmails;

	@Override
	public boolean equals(Object other) {
		if (other == null || !(other instanceof IMraContact)) {
			return false;
		}
		// Works across implementations: a contact with id 42 equals any IMraContact whose getId
		// returns "42".
		return this.getId().equalsIgnoreCase(((IMraContact)other).getId());
	}

    @Override
    public List<MraCartInfo> getCarts() {
        return mCarts;
    }

	@Override
	public String getId() {
		// The int is rendered as a decimal string, so a contact whose ID was never bound reports
		// "0".
		return Integer.toString(mId);
	}

    public void setId(String id) {
        // Integer.parseInt throws NumberFormatException for null or non-numeric input such as
        // "abc", leaving the old id in place.
        this.mId = Integer.parseInt(id);
    }

	@Override
	public String getFirstName() {
		return mFirstName;
	}

    public void setFirstName(String firstName) {
        this.mFirstName = firstName;
    }

	@Override
	public String getLastName() {
		return mLastName;
	}

    public void setLastName(String lastName) {
        this.mLastName = lastName;
    }

	@Override
	public String getEmailAddress() {
		return mEmailAddress;
	}

    public void setEmailAddress(String emailAddress) {
        this.mEmailAddress = emailAddress;
    }

	@Override
	public String getOfficePhone() {
		return mOfficePhone;
	}

    public void setOfficePhone(String officePhone) {
        this.mOfficePhone = officePhone;
    }

	@Override
	public String getPrimaryPhone() {
		return mPrimaryPhone;
	}

    public void setPrimaryPhone(String primaryPhone) {
        this.mPrimaryPhone = primaryPhone;
    }

	@Override
	public String getCellPhone() {
		return mCellPhone;
	}

    public void setCellPhone(String cellPhone) {
        this.mCellPhone = cellPhone;
    }

	@Override
	public String getDisplayName() {
		// String concatenation turns a null part into the text "null", so a first name "jane" with
		// no last name yields "jane null" before capitalizeWords runs.
		return ApiManager.capitalizeWords(mFirstName + " " + mLastName);
	}

    @Override
    public List<?> getObjects(Type type) {
        // Only SavedSearches and AutoEmails map to a list; any other Type value gets null, and
        // carts are reached only through getCarts.
        switch(type) {
            case SavedSearches:
                return getSavedSearches();

            case AutoEmails:
                return mAutoEmails;

            default:
                return null;
        }
    }

    public void setCarts(List<MraCartInfo> mCarts) {
        this.mCarts = mCarts;
    }

    public List<MraCartInfo> getSavedSearches() {
        return mSavedSearches;
    }

    public void setSavedSearches(List<MraCartInfo> savedSearches) {
        this.mSavedSearches = savedSearches;
    }

    public void setAutoEmails(List<MraCartInfo> mAutoEmails) {
        this.mAutoEmails = mAutoEmails;
    }

    public static final Creator<MatrixContact> CREATOR = new Creator<MatrixContact>() {
        public MatrixContact createFromParcel(Parcel in) {
            return new MatrixContact(in);
        }

        public MatrixContact[] newArray(int size) {
            return new MatrixContact[size];
        }
    };

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mId);
        out.writeString(mFirstName);
        out.writeString(mLastName);
        out.writeString(mEmailAddress);
        out.writeString(mPrimaryPhone);
        out.writeString(mCellPhone);
        out.writeString(mOfficePhone);
        // The three lists must follow the scalars in the same order the constructor reads them;
        // reordering any write shifts every later read.
        out.writeTypedList(mCarts);
        out.writeTypedList(mSavedSearches);
        out.writeTypedList(mAutoEmails);
    }

    private MatrixContact(Parcel in) {
        mId = in.readInt();
        mFirstName = in.readString();
        mLastName = in.readString();
        mEmailAddress = in.readString();
        mPrimaryPhone = in.readString();
        mCellPhone = in.readString();
        mOfficePhone = in.readString();

        // Fresh lists mean an unparcelled contact always holds non-null lists, possibly empty,
        // even when the written list was null.
        ArrayList<MraCartInfo> carts = new ArrayList<>();
        ArrayList<MraCartInfo> savedSearches = new ArrayList<>();
        ArrayList<MraCartInfo> autoEmails = new ArrayList<>();

        in.readTypedList(carts, MraCartInfo.CREATOR);
        in.readTypedList(savedSearches, MraCartInfo.CREATOR);
        in.readTypedList(autoEmails, MraCartInfo.CREATOR);

        mCarts = carts;
        mSavedSearches = savedSearches;
        mAutoEmails = autoEmails;
    }
}
