/*
 * A tab is a widget that groups other widgets under a name. parseData reads the tab name and a
 * JSON array of widget objects, asks ListingDetailsFactory to build each one, and keeps only those
 * that are non-null and report content. The tab has no view of its own, so screens show its
 * children from getWidgets. hasContent lets a parent drop tabs that came out empty.
 */
package com.aldevex.listingdetails.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.aldevex.listingdetails.ListingDetailsFactory;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.widgets.ListingDetailsWidget;
import com.aldevex.search.HomeAnnotation;

import java.util.ArrayList;
import java.util.List;

public class ListingDetailsTab extends ListingDetailsWidget {

    String title3;

    List<ListingDetailsWidget> widgets;

    public ListingDetailsTab(JsonObject json, HomeAnnotation listing) {
        super(json, listing);
    }

    @Override
    public void parseData(JsonObject data, HomeAnnotation message) {
        // Both keys are required; if either is missing, title3 and widgets stay null and
        // hasContent returns false.
        if (data.has("name") && data.has("widgets")) {
            widgets = new ArrayList<>();
            title3 = data.get("name").getAsString();
            JsonArray jWidgets = data.get("widgets").getAsJsonArray();
            // The surviving widgets keep their order from the JSON array; a tab whose widgets are
            // all dropped ends with an empty list.
            for (int i = 0; i < jWidgets.size(); i++) {
                JsonObject jWidgetElem = jWidgets.get(i).getAsJsonObject();
                ListingDetailsWidget widget = ListingDetailsFactory.getInstance().createWidgetFromJson(jWidgetElem,
                        message);
                if (widget != null && widget.hasContent()) {
                    widgets.add(widget);
                }
            }
        }
    }

    @Override
    public View createView(LayoutInflater inflater) {
        return null;
    }

    public List<ListingDetailsWidget> getWidgets() {
        return widgets;
    }

    @Override
    public String getTitle() {
        return title3;
    }

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.Tab;
    }

    @Override
    public boolean hasContent() {
        return title3 != null && widgets != null && widgets.size() > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass state goes first, then the title and the widget list, matching the read order
        // in the Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeString(this.title3);
        dest.writeList(this.widgets);
    }

    protected ListingDetailsTab(Parcel in) {
        super(in);
        this.title3 = in.readString();
        this.widgets = new ArrayList<>();
        // The list is rebuilt using the base widget class loader, and each element is restored
        // through its own Parcelable creator.
        this.widgets = in.readArrayList(ListingDetailsWidget.class.getClassLoader());
    }

    public static final Parcelable.Creator<ListingDetailsTab> CREATOR = new Parcelable.Creator<ListingDetailsTab>() {
        public ListingDetailsTab createFromParcel(Parcel source) {
            return new ListingDetailsTab(source);
        }

        public ListingDetailsTab[] newArray(int size) {
            return new ListingDetailsTab[size];
        }
    };
}
