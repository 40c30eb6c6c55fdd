/*
 * Carries one photo's id, full and thumbnail URLs, title and description, and can be passed
 * through an Android Parcel. writeToParcel and the Parcel constructor must handle the five strings
 * in the same order, since a Parcel holds them by position only.
 */
package com.aldevex.apis.mra.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.models.ResponseBase;

public class MraPhoto extends ResponseBase implements Parcelable {
	private String mId;
	private String mUrl;
	private String mThumbnailUrl;
	private String mTitle;
	private String mDescription;

	/**
	 * The thumbView argument is stored as the thumbnail URL.
	 */
	public MraPhoto(String id, String url, String thumbView, String title, String desc) {
		mId = id;
		mUrl = url;
		mThumbnailUrl = thumbView;
		mTitle = title;
		mDescription = desc;
	}
	
	public String getDescription() {
		return mDescription;
	}
	
	public String getId() {
		return mId;
	}
	
	public String getThumbnailUrl() {
		return mThumbnailUrl;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public String getUrl() {
		return mUrl;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mId);
		dest.writeString(mUrl);
		dest.writeString(mThumbnailUrl);
		dest.writeString(mTitle);
		dest.writeString(mDescription);
	}

	public static final Parcelable.Creator<MraPhoto> CREATOR = new Parcelable.Creator<MraPhoto>() {
		public MraPhoto createFromParcel(Parcel in) {
			return new MraPhoto(in);
		}

		public MraPhoto[] newArray(int size) {
			return new MraPhoto[size];
		}
	};

	/**
	 * Reads the strings back in the order writeToParcel wrote them; reordering either side
	 * silently swaps field values.
	 */
	MraPhoto(Parcel in) {
		mId = in.readString();
		mUrl = in.readString();
		mThumbnailUrl = in.readString();
		mTitle = in.readString();
		mDescription = in.readString();
	}
}
