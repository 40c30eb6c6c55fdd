/*
 * Shows a small map of the listing with buttons for directions, street view and a full map.
 * createView inflates the layout, starts the MapView and hands it to a MapReadyCallback, which
 * later stores the loaded property boundaries here. The street-view button, the map button and a
 * tap on the map all go through openMap, which starts ListingDetailsMapActivity with the
 * annotation, amenities URL, boundaries and display flags.
 */
package com.aldevex.listingdetails.widgets;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.gson.JsonObject;
import com.aldevex.LayoutIds2;
import com.aldevex.ViewIds;
import com.aldevex.activities.ListingDetailsMapActivity;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.ListingUtils;

import java.util.ArrayList;

public class MapDirectionsWidget extends ListingDetailsWidget {

    String amenitiesUrl;
    String boundariesUrl;
    /**
     * Used for the directions intent, the analytics calls, the map position read by
     * MapReadyCallback and the map activity's extras.
     */
    HomeAnnotation annotation;
    ArrayList<CoordinateRegionPolygon> boundaries;

    public MapDirectionsWidget(JsonObject json, HomeAnnotation annotation) {
        // The base constructor has already run parseData, which sets annotation when json is
        // non-null; this assignment also covers null json. The boundaries list starts empty until
        // MapReadyCallback replaces it.
        super(json, annotation);
        this.annotation = annotation;
        boundaries = new ArrayList<>();
    }

    @Override
    public View createView(LayoutInflater inflater) {

        View v = inflater.inflate(LayoutIds2.mapDirectionsWidget, null, false);
        bindTitle((TextView) v.findViewById(ViewIds.titleView));

        MapView mapView = (MapView) v.findViewById(ViewIds.mapView);
        // The MapView receives onCreate with no saved state and then onResume before getMapAsync
        // asks for the map.
        mapView.onCreate(null);
        mapView.onResume();
        mapView.getMapAsync(new MapReadyCallback(this, mapView));

        View directionsBtn = v.findViewById(ViewIds.directionsButton);
        // Without both a city and an address, the directions button and its label are hidden.
        if (this.annotation.hasCityAndAddress()) {
            directionsBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = ListingUtils.getDirectionsIntent(view.getContext(), annotation);
                    view.getContext().startActivity(intent);

                    HsAnalytics.trackEvent("ldp",
                            "open directions",
                            "from ldp",
                            null,
                            null,
                            annotation);
                }
            });
        } else {
            v.findViewById(ViewIds.directionsLabel).setVisibility(View.GONE);
            directionsBtn.setVisibility(View.GONE);
        }

        v.findViewById(ViewIds.streetViewButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Street view passes map type 1 with street view shown at start; the map button
                // passes type 4 with the default amenities shown.
                openMap(view.getContext(), 1, false, true);
            }
        });

        v.findViewById(ViewIds.mapButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMap(view.getContext(), 4, true, false);
            }
        });

        return v;
    }

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.MapDirections;
    }

    @Override
    public void parseData(JsonObject json, HomeAnnotation annotation) {
        amenitiesUrl = getJsonString(json, "amenities_url");
        boundariesUrl = getJsonString(json, "boundaries_url");
        this.annotation = annotation;
    }

    @Override
    public boolean hasContent() {
        return true;
    }

    /**
     * Called by the two buttons here and by a map tap in MapReadyCallback. boundaries stays empty
     * until a boundary request completes.
     */
    void openMap(Context context, int mapType, boolean initiallyShowAmenities, boolean initiallyShowStreetView) {

        Intent intent = new Intent(context, ListingDetailsMapActivity.class);
        intent.putExtra("com.aldevex.ANNOTATION", annotation);
        intent.putExtra("amenitiesUrl", amenitiesUrl);
        intent.putExtra("mapType", mapType);
        intent.putExtra("showStreetView", initiallyShowStreetView);
        intent.putExtra("showDefaultAmenities", initiallyShowAmenities);
        intent.putParcelableArrayListExtra("propertyBoundaries", boundaries);
        context.startActivity(intent);

        // The analytics label is "street view" only for map type 1 and "map view" for every other
        // type.
        HsAnalytics.trackEvent("ldp",
                mapType == 1 ? "street view" : "map view",
                null,
                null,
                null,
                annotation);
    }

    /*
     * Parcelable implementation
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(amenitiesUrl);
        dest.writeString(boundariesUrl);
        // writeTypedList stores the boundaries with each polygon's own writer, and the constructor
        // reads them back into a fresh list with CoordinateRegionPolygon.CREATOR.
        dest.writeParcelable(annotation, flags);
        dest.writeTypedList(boundaries);
    }

    protected MapDirectionsWidget(Parcel in) {
        super(in);
        this.amenitiesUrl = in.readString();
        this.boundariesUrl = in.readString();
        this.annotation = in.readParcelable(HomeAnnotation.class.getClassLoader());
        this.boundaries = new ArrayList<>();
        in.readTypedList(boundaries, CoordinateRegionPolygon.CREATOR);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<MapDirectionsWidget>() {
        @Override
        public MapDirectionsWidget createFromParcel(Parcel source) {
            return new MapDirectionsWidget(source);
        }

        @Override
        public MapDirectionsWidget[] newArray(int size) {
            return new MapDirectionsWidget[size];
        }
    };
}
