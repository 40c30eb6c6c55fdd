/*
 * Parcelable cart record that reuses MraKeyValue's key as the cart id and its value as the
 * description. It adds an item count and a CartType, which ApiManager.getCartIds uses to choose
 * the backend call.
 */
package com.aldevex.apis;

import android.os.Parcel;
import android.os.Parcelable;

public class MraCartInfo extends MraKeyValue {
	  
	public static final Parcelable.Creator<MraCartInfo> CREATOR = new Parcelable.Creator<MraCartInfo>() {

		public MraCartInfo createFromParcel(Parcel source) {
			return new MraCartInfo(source);
		}

		public MraCartInfo[] newArray(int size) {
			return new MraCartInfo[size];
		}
	};

	private CartType cartType;
	private int count;

	public MraCartInfo(String id, String description, int count) {
	  // Carts built without a type default to Other.
	  this(id, description, count, CartType.Other);
	}
	
	/**
	 * 
	 * @param id - cart id
	 * @param description
	 * 
	 */
	public MraCartInfo(String id, String description, int count, CartType cartType) {
		this.key = id;
		this.value = description;
		this.count = count;
		this.cartType = cartType;
	}
	
	public MraCartInfo(String id, int count, CartType cartType) {
    // Uses the type's label as the description, e.g. CartType.SavedSearch gives "Saved Search" and
    // Other gives an empty string.
    this(id, cartType.type, count, cartType );
  }

	public int getCount() {
    return count;
  }
	public CartType getCartType() {
		return this.cartType;
	}
	
	public static enum CartType {
	  AutoEmail("Auto Email"),
	  ContactCart("Cart"),
	  Favorite("Favorites"),
	  Possibility("Possibilities"),
	  SavedSearch("Saved Search"),
	  Other("");
	  
	  String type;
    
    CartType(String type) {
      this.type = type;
    }
	};

	public int describeContents() {
		return 0;
	}
	
	/**
	 * Writes count and then type after the parent's key and value; the Parcel constructor must
	 * read them back in this same order.
	 */
	public void writeToParcel(Parcel dest, int flag) {
	  super.writeToParcel(dest, flag);
		dest.writeInt(this.count);
		dest.writeSerializable(this.cartType);
	}
	  
  protected MraCartInfo(Parcel source) {
    super(source);
    this.count = source.readInt();
    this.cartType = (CartType) source.readSerializable();
  }
}
