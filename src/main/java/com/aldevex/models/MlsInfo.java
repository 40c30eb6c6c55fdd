/*
 * Holds the identity of an MLS: a numeric id, a name and a code, readable through getters and
 * carried as a Parcelable. Subclasses call super.writeToParcel and super(in) before their own
 * fields, so these three values lead the parcel in the order id, name, code.
 */
package com.aldevex.models;

import android.os.Parcel;
import android.os.Parcelable;

public class MlsInfo implements Parcelable {
    protected int mlsId;
    protected String mlsName;
    protected String mlsCode;

    /**
     * Leaves all fields at defaults for subclasses that set them themselves.
     */
    protected MlsInfo() {
    }

    public MlsInfo(int mlsId, String mlsName, String mlsCode) {
        this.mlsId = mlsId;
        this.mlsName = mlsName;
        this.mlsCode = mlsCode;
    }

    public String getMlsCode() { return mlsCode; }

    public int getMlsId() { return mlsId; }

    public String getMlsName() { return mlsName; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mlsId);
        out.writeString(mlsName);
        out.writeString(mlsCode);
    }

    public MlsInfo(Parcel in) {
        mlsId = in.readInt();
        mlsName = in.readString();
        mlsCode = in.readString();
    }

    public static final Creator<MlsInfo> CREATOR = new Creator<MlsInfo>() {

        @Override
        public MlsInfo createFromParcel(Parcel source) {
            return new MlsInfo(source);
        }

        @Override
        public MlsInfo[] newArray(int size) {
            return new MlsInfo[size];
        }
    };
}
