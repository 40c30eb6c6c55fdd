/*
 * Holds one auto-email's id and subject as a fixed value that can cross Android component
 * boundaries in a Parcel; the creator rebuilds it from two strings read in the same order
 * writeToParcel writes them.
 */
package com.aldevex.apis.matrix.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.models.ResponseBase;

public class AutoEmail extends ResponseBase implements Parcelable {
    String id;
    String subject;

    public AutoEmail(String id, String subject) {
        this.id = id;
        this.subject = subject;
    }

    public String getId() {
        return id;
    }

    public String getSubject() {
        return subject;
    }

    public static final Parcelable.Creator<AutoEmail> CREATOR = new Parcelable.Creator<AutoEmail>() {
        public AutoEmail createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first string read becomes the id and
            // the second the subject, matching the write order.
            return new AutoEmail(in.readString(), in.readString());
        }

        public AutoEmail[] newArray(int size) {
            return new AutoEmail[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(subject);
    }
}
