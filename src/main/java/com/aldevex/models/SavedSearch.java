/*
 * A saved search stored as an MraCartInfo of type SavedSearch, adding a text query, a
 * FilterCriteria, and pinned, enabled and notify-new flags. It is passed between Android
 * components as a Parcelable. The parent's fields are written first, then these, and the private
 * parcel constructor reads them back through the setters in the same order.
 */
package com.aldevex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.FilterCriteria;
import com.aldevex.apis.MraCartInfo;

public class SavedSearch extends MraCartInfo implements Parcelable {

    private FilterCriteria filterCriteria;
    private String query;
    private boolean pinned;
    private boolean enabled;
    private boolean notifyNew;

    public String getQuery() {
        return query;
    }

    public FilterCriteria getFilterCriteria() {
        return filterCriteria;
    }

    public boolean isNotifyNew() {
        return notifyNew;
    }

    public boolean isPinned() {
        return pinned;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setNotifyNew(boolean notifyNew) {
        this.notifyNew = notifyNew;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setQuery(String q) {
        query = q;
    }

    public void setFilterCriteria(FilterCriteria fc) {
        filterCriteria = fc;
    }

    public SavedSearch(String criteriaName, String searchId) {
        super(criteriaName, searchId, -1, CartType.SavedSearch);
    }

    @Override
    public String toString() {
        // Uses the inherited value field and returns "" when it is null.
        return this.value == null ? "" : value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // Flags are written as 1 or 0 ints, and the reader treats anything but 1 as false, so this
        // order must match SavedSearch(Parcel).
        out.writeInt(notifyNew ? 1 : 0);
        out.writeInt(pinned ? 1 : 0);
        out.writeInt(enabled ? 1 : 0);
        out.writeString(query);
        out.writeParcelable(filterCriteria, 0);
    }

    private SavedSearch(Parcel in) {
        super(in);
        setNotifyNew(1 == in.readInt());
        setPinned(1 == in.readInt());
        setEnabled(1 == in.readInt());
        setQuery(in.readString());
        // The FilterCriteria class is loaded with SavedSearch's class loader, the counterpart of
        // writeParcelable in writeToParcel.
        setFilterCriteria(in.readParcelable(SavedSearch.class.getClassLoader()));
    }

    public static final Creator<SavedSearch> CREATOR = new Creator<SavedSearch>() {

        @Override
        public SavedSearch createFromParcel(Parcel source) {
            return new SavedSearch(source);
        }

        @Override
        public SavedSearch[] newArray(int size) {
            return new SavedSearch[size];
        }
    };
}
