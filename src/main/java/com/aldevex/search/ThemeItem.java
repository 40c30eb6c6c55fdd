package com.aldevex.search;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Missing values fall back at construction. An empty alternate label becomes the label, and a text
 * color of 0 becomes the background color.
 */
public class ThemeItem implements Parcelable {
	private String key = null;
	private String label = null;
	private String alternateLabel = null;
	private int backgroundColor = 0;
	private int textColor = 0;


	public enum ColorType {
		BACKGROUND,
		TEXT
	}


	public ThemeItem(String key, String label, String alternateLabel, int backgroundColor, int textColor) {
		super();
		this.key = key;
		this.label = label;
		this.alternateLabel = TextUtils.isEmpty(alternateLabel) ? this.label : alternateLabel;
		this.backgroundColor = backgroundColor;
		this.textColor = textColor;

		// Zero therefore means unset. A text color of 0 is kept only when the background is also
		// 0.
		if (textColor == 0) {
			this.textColor = backgroundColor;
		}
	}

	/**
	 * Returns the theme item's background color.
	 * @return The background color.
	 */
	public int getBackgroundColor() {
		return this.backgroundColor;
	}

	/**
	 * Returns the theme item's label or it's key if a label is not defined.
	 * @return Label or key
	 */
	public String getLabel() {
		// A null or empty label falls back to the key.
		return !TextUtils.isEmpty(label) ? label : key;
	}

	/**
	 * Returns the theme item's alternate label or it's label or key if an alternate label is not defined.
	 * @return Alternate label or label or key
	 */
	public String getAlternateLabel() {
		return !TextUtils.isEmpty(alternateLabel) ? alternateLabel : getLabel();
	}

	/**
	 * Returns the theme item's text color. If a text color has not been defined, this method returns the background color.
	 * @return Text color
	 */
	public int getTextColor() {
		return this.textColor;
	}

	/**
	 * Returns the item's key.
	 * @return The item's key
	 */
	public String getKey() {
		return key;
	}

	/* Parcelable implementation */
	public static final Parcelable.Creator<ThemeItem> CREATOR = new Parcelable.Creator<ThemeItem>() {
		@Override
		public ThemeItem createFromParcel(Parcel source) {
			// Fields must be read in the same order writeToParcel writes them. Passing them
			// through the constructor reapplies the fallbacks. This changes nothing because the
			// stored values are already resolved.
			String key = source.readString();
			String label = source.readString();
			String alternateLabel = source.readString();
			int bgColor = source.readInt();
			int txtColor = source.readInt();

			return new ThemeItem(key, label, alternateLabel, bgColor, txtColor);
		}

		@Override
		public ThemeItem[] newArray(int size) {
			return new ThemeItem[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(key);
		dest.writeString(label);
		dest.writeString(alternateLabel);
		dest.writeInt(backgroundColor);
		dest.writeInt(textColor);
	}
}
