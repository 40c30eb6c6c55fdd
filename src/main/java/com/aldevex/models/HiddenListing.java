/*
 * A listing the user has hidden, stored as a listing type and an MLS id and passed around as a
 * Parcelable; only the id is read back out.
 */
package com.aldevex.models;

import android.os.Parcel;
import android.os.Parcelable;

public class HiddenListing
		implements Parcelable
{

	private String mlsId;

	@SuppressWarnings("unused")
	private String listingType;

	/**
	 * Reads the MLS id before the type, matching writeToParcel; it is private, so only CREATOR
	 * builds instances this way.
	 */
	private HiddenListing(Parcel input){
		this.mlsId = input.readString();
		this.listingType = input.readString();
	}

	/**
	 * The argument order is type first, then id, the reverse of the Parcel layout.
	 */
	public HiddenListing(String listingType, String mlsId){
		this.listingType = listingType;
		this.mlsId = mlsId;
	}

	public String getMlsId(){
		return this.mlsId;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(this.mlsId);
		dest.writeString(this.listingType);
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator<HiddenListing>() {
		public HiddenListing createFromParcel(Parcel source) {
			return new HiddenListing(source);
		}

		public HiddenListing[] newArray(int size) {
			return new HiddenListing[size];
		}
	};
}
