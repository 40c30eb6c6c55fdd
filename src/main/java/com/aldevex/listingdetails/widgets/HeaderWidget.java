/*
 * Holds listing header data parsed from JSON, namely an optional price-drop string and a list of
 * value/label pairs, exposes it through getters and carries it through a Parcel; it builds no view
 * of its own.
 */
package com.aldevex.listingdetails.widgets;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.util.Pair;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.search.HomeAnnotation;

import java.util.ArrayList;
import java.util.List;

public class HeaderWidget extends ListingDetailsWidget {

    /**
     * first holds the entry's "value" string and second its "label" string. The fields have no
     * initializers, so what parseData stores during the base constructor is kept.
     */
    List<Pair<String, String>> labels;
    String priceDrop;

    public HeaderWidget(JsonObject json, HomeAnnotation annotation) {
        super(json, annotation);
    }

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.Header;
    }

    @Override
    public View createView(LayoutInflater inflater) {
        // Returns null, so this widget adds no view through createView.
        return null;
    }

    @Override
    public void parseData(JsonObject json, HomeAnnotation annotation) {

        // labels
        labels = new ArrayList<>();

        priceDrop = getJsonString(json, "price_drop");

        if (json.has("labels")) {

            JsonArray labelsArr = json.getAsJsonArray("labels");

            for (int i = 0; i < labelsArr.size(); i++) {

                JsonObject labelObj = labelsArr.get(i).getAsJsonObject();

                // Entries missing either key are skipped rather than stored with nulls.
                if (labelObj.has("value") && labelObj.has("label")) {
                    labels.add(Pair.create(labelObj.get("value").getAsString(), labelObj.get("label").getAsString()));
                }
            }
        }
    }


    @Override
    public boolean hasContent() {
        // True even when no labels and no price drop were parsed.
        return true;
    }

    public List<Pair<String, String>> getLabels() {
        return labels;
    }

    public String getPriceDrop() {
        return priceDrop;
    }

    /*
     * Parcelable implementation
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.priceDrop);

        // The count goes first so the Parcel constructor knows how many first/second string pairs
        // to read back, in the same order.
        int resultsSize = labels != null ? labels.size() : 0;
        dest.writeInt(resultsSize);
        for (Pair<String, String> r : labels) {
            dest.writeString(r.first);
            dest.writeString(r.second);
        }
    }

    protected HeaderWidget(Parcel in) {
        super(in);
        this.priceDrop = in.readString();
        this.labels = new ArrayList<>();
        int resultsSize = in.readInt();
        for (int i = 0; i < resultsSize; i++) {
            Pair<String, String> r = Pair.create(in.readString(), in.readString());
            this.labels.add(r);
        }
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<HeaderWidget>() {
        @Override
        public HeaderWidget createFromParcel(Parcel source) {
            return new HeaderWidget(source);
        }

        @Override
        public HeaderWidget[] newArray(int size) {
            return new HeaderWidget[size];
        }
    };
}
