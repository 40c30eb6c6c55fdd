/*
 * Describes the input rules for one photo text field: name, maximum length, whether it is
 * required, an optional list of (key, value) options, and an edit mode derived from that list.
 */
package com.aldevex.apis.mra.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class PhotoField implements Parcelable {
	String name;
	int editMode;
	int maxLength;
	boolean required;
	List<Pair<String, String>> options;
	
	/**
	 * @param editable true if the user may enter a value of their own
	 * @param options null if free text is allowed
	 */
	public PhotoField(String name, boolean editable, int maxLength, boolean required, List<Pair<String, String>> options) {
		this.name = name;
		
		// Mode 2 needs editable and at least one option, and mode 1 needs options without editing;
		// an empty list, or null options with editable false, leaves the default 0, the value used
		// for free text.
		if (options != null) {
			if (editable && options.size() > 0) {
				// Force the user to choose a custom or default value
				editMode = 2;
			}
			else if (options.size() > 0) {
				// Provide a list to user, but default must be chosen
				editMode = 1;
			}
		}
		else {
			if (editable) {
				// Free text
				editMode = 0;
			}
		}
		
		this.maxLength = maxLength;
		this.required = required;
		this.options = options;
	}
	
	public int getEditMode() {
		return editMode;
	}
	
	public int getMaxLength() {
		return maxLength;
	}
	
	public String getName() {
		return name;
	}
	
	public List<Pair<String, String>> getOptions() {
		return options;
	}
	
	public boolean isRequired() {
		return required;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeInt(editMode);
		dest.writeInt(maxLength);
		dest.writeByte((byte) (required ? 1 : 0));
		
		// The count goes first so the reader knows how many key/value string pairs follow; a null
		// list is written as zero.
		dest.writeInt(options != null ? options.size() : 0);
		if (options != null) {
			for (Pair<String, String> item : options) {
				dest.writeString(item != null ? item.first : null);
				dest.writeString(item != null ? item.second : null);
			}
		}
	}

	public static final Parcelable.Creator<PhotoField> CREATOR = new Parcelable.Creator<PhotoField>() {
		public PhotoField createFromParcel(Parcel in) {
			return new PhotoField(in);
		}

		public PhotoField[] newArray(int size) {
			return new PhotoField[size];
		}
	};

	PhotoField(Parcel in) {
		name = in.readString();
		editMode = in.readInt();
		maxLength = in.readInt();
		required = in.readByte() == 1;
		
		// Rebuilt as a list even when nothing was written, so null options come back empty; pairs
		// with an empty key or null value are dropped, and editMode is read as stored rather than
		// derived again.
		options = new ArrayList<Pair<String, String>>();
		int optionCount = in.readInt();
		for (int i = 0; i < optionCount; i++) {
			String key = in.readString();
			String value = in.readString();
			if (!TextUtils.isEmpty(key) && value != null) {
				options.add(Pair.create(key, value));
			}
		}
	}
}
