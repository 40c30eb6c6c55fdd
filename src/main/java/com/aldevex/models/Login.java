/*
 * Holds the result of a login request: status, error, the user's names and agent id, a VOW
 * registration flag, and the favorite and hidden listings. Getters turn the listing objects into
 * plain lists of ids. The whole object is Parcelable, with one fixed field order shared by
 * writeToParcel and the Parcel constructor.
 */
package com.aldevex.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Login
		extends ResponseBase
		implements Parcelable
{

	/**
	 * Values for errorType; NONE is the default, and NEEDS_PASSWORD is set by callers through
	 * setErrorType.
	 */
	public static final int NONE = 0;
	public static final int NEEDS_PASSWORD = 1;

	private String status;
	private String error;
	private String firstName;
	private String lastName;
	private String agentId;

	private boolean vowRegistered;

	private List<Favorite> favoriteListings;
	private List<HiddenListing> hiddenListings;

	private int errorType = NONE;

	public Login()
	{
		super();
	}

	protected Login(Parcel input)
	{
		this.status = input.readString();
		this.error = input.readString();
		this.firstName = input.readString();
		this.lastName = input.readString();
		this.agentId = input.readString();

		// Stored as a single byte, 1 for true and 0 for false, matching writeToParcel.
		this.vowRegistered = (input.readByte() == 1);

		this.errorType = input.readInt();

		// Favorites are written as a count followed by one Parcelable each; a null list was
		// written as count 0, so it comes back as an empty list, not null.
		int favCount = input.readInt();
		this.favoriteListings = new ArrayList<>(favCount);
		for(int i = 0; i < favCount; ++i)
		{
			Favorite f = input.readParcelable(Favorite.class.getClassLoader());
			// Null entries are dropped, so the list can end up shorter than favCount.
			if(f != null)
			{
				this.favoriteListings.add(f);
			}
		}

		this.hiddenListings = new ArrayList<>();
		// Hidden listings use writeList and readList, so the HiddenListing class loader is needed
		// to rebuild the items.
		input.readList(this.hiddenListings, HiddenListing.class.getClassLoader());
	}


	public String getAgentId()
	{
		return agentId;
	}

	public String getDisplayName()
	{
		// Gives "last, first"; String.format prints a null part as "null".
		return String.format("%s, %s", lastName, firstName);
	}

	public List<String> getFavorites(){
		if(favoriteListings != null){
			// Returns a new list of listing ids in the same order, or null when no favorites were
			// ever set.
			return simplifyList(favoriteListings);
		}else{
			return null;
		}
	}

	public String getFirstName()
	{
		return firstName;
	}

	public List<String> getHiddenListings(){
		if(hiddenListings != null){
			List<String> simplifiedList = new ArrayList<>();
			for (HiddenListing listing : hiddenListings){
				simplifiedList.add(listing.getMlsId());
			}
			return simplifiedList;
		}else{
			return null;
		}
	}

	public String getLastName()
	{
		return lastName;
	}

	public String getName()
	{
		return String.format("%s %s", firstName, lastName);
	}

	public String getStatus()
	{
		return status;
	}
	public String getError()
	{
		// Never returns null; a missing error becomes an empty string.
		return error == null ? "" : error;
	}

	public int getErrorType()
	{
		return errorType;
	}

	public boolean isVowRegistered()
	{
		return vowRegistered;
	}

	public List<String> simplifyList(List<Favorite> favorites){
		List<String> simplifiedList = new ArrayList<>();
		for (Favorite favorite : favorites){
			simplifiedList.add(favorite.getListingId());
		}
		return simplifiedList;
	}

	public void setAgentId(String agentId)
	{
		this.agentId = agentId;
	}

	public void setError(String error)
	{
		this.error = error;
	}

	public void setErrorType(int errorType)
	{
		this.errorType = errorType;
	}

	public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}

	public void setFavoriteListings(List<Favorite> favoriteListings){
		this.favoriteListings = favoriteListings;
	}

	public void setHiddenListings(List<HiddenListing> hiddenListings)
	{
		this.hiddenListings = hiddenListings;
	}

	public void setLastName(String lastName)
	{
		this.lastName = lastName;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public void setVowRegistered(boolean vowRegistered)
	{
		this.vowRegistered = vowRegistered;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(this.status);
		dest.writeString(this.error);
		dest.writeString(this.firstName);
		dest.writeString(this.lastName);
		dest.writeString(this.agentId);

		dest.writeByte((byte)(this.vowRegistered ? 1 : 0));

		dest.writeInt(this.errorType);

		int size = this.favoriteListings != null ? this.favoriteListings.size() : 0;
		dest.writeInt(size);
		for(int i = 0; i < size; ++i)
		{
			dest.writeParcelable(this.favoriteListings.get(i), flags);
		}

		// Written last because the Parcel constructor reads the hidden list after the favorites.
		dest.writeList(this.hiddenListings);
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator<Login>()
	{
		@Override
		public Login createFromParcel(Parcel source)
		{
			return new Login(source);
		}

		@Override
		public Login[] newArray(int size)
		{
			return new Login[size];
		}
	};
}
