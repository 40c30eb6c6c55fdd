package com.aldevex.search;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * Items are keyed by their own key, so adding an item with an existing key replaces the old one.
 */
public class ThemeList implements Parcelable, Cloneable {
	protected Map<String, ThemeItem> items = new HashMap<String, ThemeItem>();

	public ThemeList() {}

	public void addItem(ThemeItem item) {
		this.items.put(item.getKey(), item);
	}

	/**
	 * Returns a color value based on the passed in key and {@link ThemeItem.ColorType}.
	 * @param key
	 *            The key of the theme item you wish to get a color value from.
	 * @param colorType The {@link ThemeItem.ColorType} you wish to get the value of.
	 * @return A color value from the items map based on the key and {@link ThemeItem.ColorType}, or 0 if there is no item for the key.
	 */
	public int getColor(String key, ThemeItem.ColorType colorType) {
		// A missing key gives 0, which cannot be told apart from a stored color of 0.
		ThemeItem item = this.items.get(key);
		int color = 0;

		if (item != null) {
			switch (colorType) {
			  case TEXT:
			      color = item.getTextColor();
			      break;
			  case BACKGROUND:
			  default:
			      color = item.getBackgroundColor();
			      break;
			}
		}

		return color;
	}

	/**
	 * Returns a label based on the passed in key and alternate value.
	 * @param key
	 *            The key of the theme item you wish to get a label from.
	 * @param alternate
	 *            Set to true if you wish to use the alternate label .
	 * @return A label value from the items map based on the key, or null if there is no item for the key.
	 */
	public String getText(String key, boolean alternate) {
		ThemeItem item = this.items.get(key);
		String txt = null;

		if (item != null) {
			txt = alternate ? item.getAlternateLabel() : item.getLabel();
		}

		return txt;
	}

	/**
	 * Returns the live map, so changes made through it affect this list.
	 */
	public Map<String, ThemeItem> getItems() {
		return this.items;
	}

	/* Parcelable implementation */
	public static final Parcelable.Creator<ThemeList> CREATOR = new Parcelable.Creator<ThemeList>() {
		public ThemeList createFromParcel(Parcel source) {
			return new ThemeList(source);
		}

		public ThemeList[] newArray(int size) {
			return new ThemeList[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		// Values are written as Parcelable items, so ThemeItem's CREATOR restores them.
		dest.writeMap(this.items);
	}

	protected ThemeList(Parcel source) {
		this();
		// The class loader lets the parcel find ThemeItem. The empty map set up by this() is
		// replaced.
		this.items = source.readHashMap(ThemeList.class.getClassLoader());
	}
}
