/*
 * A Parcelable result of a save action. It carries the annotation, a note, a code, an optional
 * error and a name that is set later. writeToParcel and the Parcel constructor must agree on the
 * field order, which is code, note, annotation, error and name.
 */
package com.aldevex.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.search.HomeAnnotation;

public class SaveToEvent implements Parcelable {
    public final static Parcelable.Creator<SaveToEvent> CREATOR = new Creator<SaveToEvent>() {
        @Override
        public SaveToEvent createFromParcel(Parcel in) {
            return new SaveToEvent(in);
        }

        @Override
        public SaveToEvent[] newArray(int size) {
            return new SaveToEvent[size];
        }
    };
    /**
     * These fields have package access, so classes in this package can set them without the
     * setters.
     */
    HomeAnnotation annotation;
    String note;
    Exception error;
    int code;
    String name;

    /**
     * Leaves note null.
     */
    public SaveToEvent(HomeAnnotation annotation, int code) {
        this(annotation, null, code);
    }

    /**
     * Leaves error and name null.
     */
    public SaveToEvent(HomeAnnotation annotation, String note, int code) {
        this.annotation = annotation;
        this.note = note;
        this.code = code;
    }

    /**
     * The error comes first in this constructor, which keeps it apart from the three-argument
     * form.
     */
    public SaveToEvent(Exception error, String note, HomeAnnotation annotation, int code) {
        this.error = error;
        this.note = note;
        this.annotation = annotation;
        this.code = code;
    }

    public HomeAnnotation getAnnotation() {
        return this.annotation;
    }

    /**
     * name is set only by setName or by reading a Parcel; every constructor leaves it null.
     */
    public String getName() {
        return this.name;
    }

    public String getNote() {
        return this.note;
    }

    public Exception getError() {
        return this.error;
    }

    public int getCode() {
        return this.code;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setCode(int code) {
        this.code = code;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Changing this order, or adding a field, means changing the Parcel constructor in the
        // same way.
        dest.writeInt(this.code);
        dest.writeString(this.note);
        // Writes the annotation with flags 0 instead of the flags passed in.
        dest.writeParcelable(this.annotation, 0);
        // The exception is written with Java serialization, so any cause or fields it holds must
        // be serializable too.
        dest.writeSerializable(this.error);
        dest.writeString(this.name);
    }

    public enum Type {
        SaveTaskFinished,
        SelectCart,
        SelectContact
    }

    public SaveToEvent(Parcel in) {
        this.code = in.readInt();
        this.note = in.readString();
        this.annotation = in.readParcelable(HomeAnnotation.class.getClassLoader());
        // The cast works because only an Exception was written in this position; a null error
        // reads back as null.
        this.error = (Exception) in.readSerializable();
        this.name = in.readString();
    }
}
