/*
 * Top-level model for a listing's detail screen: an optional header widget followed by an ordered
 * list of tabs, which are added one by one through addTab. It is parcelled as the header, then a
 * tab count, then each tab in order.
 */
package com.aldevex.listingdetails.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.listingdetails.widgets.HeaderWidget;
import com.aldevex.listingdetails.widgets.ListingDetailsWidget;

import java.util.ArrayList;
import java.util.List;

public class ListingDetails implements Parcelable {

    HeaderWidget header;

    List<ListingDetailsTab> tabs;

    public ListingDetails() {
        // Created empty here so addTab works at once; the Parcel constructor also starts a fresh
        // list.
        tabs = new ArrayList<>();
    }

    public void addTab(ListingDetailsTab tab) {
        tabs.add(tab);
    }

    public HeaderWidget getHeader() {
        return header;
    }

    public List<ListingDetailsTab> getTabs() {
        return tabs;
    }

    public void setHeader(HeaderWidget header) {
        this.header = header;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A header that was never set is written as null and comes back as null.
        dest.writeParcelable(this.header, flags);
        // The count must come before the tabs because the reader uses it to know how many
        // parcelables to read back.
        dest.writeInt(tabs != null ? tabs.size() : 0);
        for (ListingDetailsTab widget : tabs) {
            dest.writeParcelable(widget, flags);
        }
    }

    protected ListingDetails(Parcel in) {
        this.header = in.readParcelable(HeaderWidget.class.getClassLoader());
        this.tabs = new ArrayList<>();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            ListingDetailsTab tab = in.readParcelable(ListingDetailsWidget.class.getClassLoader());
            tabs.add(tab);
        }
    }

    public static final Parcelable.Creator<ListingDetails> CREATOR = new Parcelable.Creator<ListingDetails>() {
        public ListingDetails createFromParcel(Parcel source) {
            return new ListingDetails(source);
        }

        public ListingDetails[] newArray(int size) {
            return new ListingDetails[size];
        }
    };
}
