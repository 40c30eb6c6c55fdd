/*
 * Holds a contact's id, name, phones, email and carts, and exposes them through the IMraContact
 * getters. It can also be sent between Android components as a Parcelable. writeToParcel and the
 * Parcel constructor form a pair: each writes or reads the same nine values in the same fixed
 * order, and CREATOR lets the platform rebuild a contact through that constructor. Equality
 * depends only on the string form of the id.
 */
package com.aldevex.apis.paragon.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.apis.IMraContact;
import com.aldevex.apis.MraCartInfo;
import com.aldevex.models.ResponseBase;

import java.util.ArrayList;
import java.util.List;

public class ParagonContact extends ResponseBase 
	implements IMraContact {

	private int mId;
	private String mFirstName;
	private String mLastName;
	private String mPrimaryPhone;
	private String mPhoneHome;
	private String mPhoneOffice;
	private String mPhoneMobile;
	private String mPhonePager;
	private String mEmail;

	private List<MraCartInfo> mCarts;

	public ParagonContact(int id, String firstName, String lastName) {
		super();
		mId = id;
		mFirstName = firstName;
		mLastName = lastName;
	}

	/**
	 * Any IMraContact can be equal, not only a ParagonContact; ids are compared as strings
	 * ignoring case, so contact 42 equals any contact whose getId returns "42".
	 */
	public boolean equals(Object o) {
		if(o == null || !(o instanceof IMraContact)) {
			return false;
		}
		return getId().equalsIgnoreCase(((IMraContact)o).getId());
	}

	public List<MraCartInfo> getCarts() {
		return mCarts;
	}

	public String getCellPhone() {
		return mPhoneMobile;
	}

	/**
	 * Joins the two names with one space, e.g. Ann and Lee give "Ann Lee"; string concatenation
	 * renders a null part as the text null.
	 */
	public String getDisplayName() {
		return mFirstName + " " + mLastName;
	}

	public String getEmailAddress() {
		return mEmail;
	}

	public String getFirstName() {
		return mFirstName;
	}

	@Override
	public String getId() {
		return String.valueOf(mId);
	}

	public String getLastName() {
		return mLastName;
	}

	/**
	 * Returns a new empty list on each call, whatever the type.
	 */
	public <T> List<T> getObjects(Type type) {
		return new ArrayList<>();
	}

	public String getOfficePhone() {
		return mPhoneOffice;
	}

	public String getPrimaryPhone() {
		return mPrimaryPhone;
	}

	public void setCarts(List<MraCartInfo> carts) {
		mCarts = carts;
	}

	public void setEmail(String email) {
		mEmail = email;
	}

	public void setFirstName(String firstName) {
		mFirstName = firstName;
	}

	public void setId(int id) {
		mId = id;
	}

	public void setLastName(String lastName) {
		mLastName = lastName;
	}

	public void setPhoneHome(String phoneHome) {
		mPhoneHome = phoneHome;
	}

	public void setPhoneMobile(String phoneMobile) {
		mPhoneMobile = phoneMobile;
	}

	public void setPhoneOffice(String phoneOffice) {
		mPhoneOffice = phoneOffice;
	}

	public void setPhonePager(String phonePager) {
		mPhonePager = phonePager;
	}

	public void setPrimaryPhone(String primaryPhone) {
		mPrimaryPhone = primaryPhone;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here must match the reads in the Parcel constructor exactly, because parcel
		// values carry no field names.
		dest.writeInt(mId);
		dest.writeString(mFirstName);
		dest.writeString(mLastName);
		dest.writeString(mPrimaryPhone);
		dest.writeString(mPhoneHome);
		dest.writeString(mPhoneOffice);
		dest.writeString(mPhoneMobile);
		dest.writeString(mPhonePager);
		dest.writeString(mEmail);
	}
	
	public static final Parcelable.Creator<ParagonContact> CREATOR =
			new Parcelable.Creator<ParagonContact>() {
	    public ParagonContact createFromParcel(Parcel in) {
	        return new ParagonContact(in);
	    }

	    public ParagonContact[] newArray(int size) {
	        return new ParagonContact[size];
	    }
	};

	public ParagonContact(Parcel in) {
		mId = in.readInt();
		mFirstName = in.readString();
		mLastName = in.readString();
		mPrimaryPhone = in.readString();
		mPhoneHome = in.readString();
		mPhoneOffice = in.readString();
		mPhoneMobile = in.readString();
		mPhonePager = in.readString();
		mEmail = in.readString();
	}
}
