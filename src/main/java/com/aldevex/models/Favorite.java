/*
 * A listing marked as a favorite, identified by a type and a listing id and passed between
 * components as a Parcelable.
 */
package com.aldevex.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Favorite
		implements Parcelable
{

	/**
	 * Only the Parcel constructor assigns this, so an instance built from a type and an id writes
	 * null for it.
	 */
	@SuppressWarnings("unused")
	private String name;
	private String listingId;
	@SuppressWarnings("unused")
	private String type;

	public Favorite(String type, String id){
		super();
		this.type = type;
		this.listingId = id;
	}

	public String getListingId(){
		return listingId;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Writes name, listing id and type in the same order the Parcel constructor reads them.
		dest.writeString(this.name);
		dest.writeString(this.listingId);
		dest.writeString(this.type);
	}

	protected Favorite(Parcel input)
	{
		this.name = input.readString();
		this.listingId = input.readString();
		this.type = input.readString();
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator<Favorite>()
	{
		@Override
		public Favorite createFromParcel(Parcel source)
		{
			return new Favorite(source);
		}

		@Override
		public Favorite[] newArray(int size)
		{
			return new Favorite[size];
		}
	};
}
