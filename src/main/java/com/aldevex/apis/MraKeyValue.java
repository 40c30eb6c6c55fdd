/*
 * Parcelable key/value pair that serves as the base for cart records. The key doubles as the id,
 * and equals and hashCode depend on the key alone.
 */
package com.aldevex.apis;

import android.os.Parcel;
import android.os.Parcelable;

public class MraKeyValue implements Parcelable {

  public static final Parcelable.Creator<MraKeyValue> CREATOR = new Parcelable.Creator<MraKeyValue>() {

    public MraKeyValue createFromParcel(Parcel source) {
      return new MraKeyValue(source);
    }

    public MraKeyValue[] newArray(int size) {
      return new MraKeyValue[size];
    }
  };
  protected String key;
  protected String value;

  public MraKeyValue() {
    this.value = null;
    this.key = null;
  }

  /**
   * 
   * @return string
   */
  public String getId() {
    return key;
  }

  public String getValue() {
    return this.value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public int describeContents() {
    return 0;
  }

  /**
   * Writes key before value. The Parcel constructor reads them in that order, and subclasses
   * append their own fields after both.
   */
  public void writeToParcel(Parcel dest, int arg1) {
    dest.writeString(this.key);
    dest.writeString(this.value);
  }

  public MraKeyValue(Parcel source) {
    this.key = source.readString();
    this.value = source.readString();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Because of the exact-class check, an MraCartInfo never equals a plain MraKeyValue with the
    // same key. Value, count and type are ignored, so two carts with equal ids are equal.
    if (getClass() != obj.getClass())
      return false;
    MraKeyValue other = (MraKeyValue) obj;
    if (key == null) {
      if (other.key != null)
        return false;
    } else if (!key.equals(other.key))
      return false;
    return true;
  }

  @Override
  public int hashCode() {
    return key == null ? 0 : key.hashCode();
  }
}
