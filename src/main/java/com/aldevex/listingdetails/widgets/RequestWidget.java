/*
 * Offers request-information and request-showing forms for a listing, based on flags from the JSON
 * node and form lists from the brand config. parseData sets the flags, and createView builds a
 * RequestInfoView only when an enabled request type also has a form list; otherwise it returns no
 * view. The annotation passed at construction is kept for that view and travels through the
 * parcel.
 */
package com.aldevex.listingdetails.widgets;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;

import com.google.gson.JsonObject;
import com.aldevex.config.BrandConfig;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.views.RequestInfoView;
import com.aldevex.search.HomeAnnotation;

import java.util.ArrayList;

public class RequestWidget extends ListingDetailsWidget {
    HomeAnnotation annotation;
    boolean infoRequestEnabled;
    boolean showingRequestEnabled;
    boolean reservedFlag;
    boolean mortgageEnabled;

    public RequestWidget(JsonObject node, HomeAnnotation annotation) {
        super(node, annotation);
        this.annotation = annotation;
    }

    @Override
    public View createView(LayoutInflater inflater) {
        BrandConfig config = BrandConfig.getInstance();
        ArrayList<Bundle> infoReqFormList = config.getParcelableList("mraRequestMoreInfoFormList");
        ArrayList<Bundle> showingReqFormList = config.getParcelableList("mraRequestShowingFormList");

        // A request type counts only if its flag is on and its config list exists; for example,
        // info enabled with no info list but showing enabled with a list still builds the view.
        if ((infoRequestEnabled && infoReqFormList != null) || (showingRequestEnabled && showingReqFormList != null)) {
            return new RequestInfoView(inflater.getContext(), annotation, false, infoRequestEnabled, showingRequestEnabled, -1, mortgageEnabled);
        }

        return null;
    }

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.Request;
    }

    @Override
    public boolean hasContent() {
        // Always true; whether anything is shown is decided in createView, which may return null.
        return true;
    }

    @Override
    public void parseData(JsonObject node, HomeAnnotation annotation) {
        // A missing key gives false, so an absent flag turns that feature off.
        infoRequestEnabled = node.has("info_request_enabled") && node.get("info_request_enabled").getAsBoolean();
        showingRequestEnabled = node.has("showing_request_enabled") && node.get("showing_request_enabled").getAsBoolean();
        mortgageEnabled = node.has("mortgage_checkbox_enabled") && node.get("mortgage_checkbox_enabled").getAsBoolean();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Each boolean is stored as one byte, 1 for true; the constructor reads them back in this
        // order, then the annotation.
        dest.writeByte((byte) (this.infoRequestEnabled ? 1 : 0));
        dest.writeByte((byte) (this.showingRequestEnabled ? 1 : 0));
        dest.writeByte((byte) (this.reservedFlag ? 1 : 0));
        dest.writeByte((byte) (this.mortgageEnabled ? 1 : 0));
        dest.writeParcelable(this.annotation, flags);
    }

    protected RequestWidget(Parcel in) {
        super(in);
        this.infoRequestEnabled = in.readByte() == 1;
        this.showingRequestEnabled = in.readByte() == 1;
        this.reservedFlag = in.readByte() == 1;
        this.mortgageEnabled = in.readByte() == 1;
        this.annotation = in.readParcelable(HomeAnnotation.class.getClassLoader());
    }

    public static final Parcelable.Creator<RequestWidget> CREATOR = new Parcelable.Creator<RequestWidget>() {
        @Override
        public RequestWidget createFromParcel(Parcel source) {
            return new RequestWidget(source);
        }

        @Override
        public RequestWidget[] newArray(int size) {
            return new RequestWidget[size];
        }
    };
}
