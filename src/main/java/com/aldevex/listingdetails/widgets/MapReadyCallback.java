/*
 * Works on state shared with the widget. It reads the widget's annotation and boundariesUrl, and
 * when a URL is set it runs a BoundaryPolygonTask whose result is drawn on the map and also copied
 * into the widget's boundaries for openMap to pass on. The task is cancelled when the MapView
 * leaves its window.
 */
package com.aldevex.listingdetails.widgets;

import android.text.TextUtils;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.aldevex.BaseApplication;
import com.aldevex.DimenRes;
import com.aldevex.listingdetails.tasks.BoundaryPolygonTask;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.tasks.TaskUtils;

import java.util.ArrayList;

// Centers the widget's map on the listing, opens the full map on click and draws the property boundaries
class MapReadyCallback implements OnMapReadyCallback {

    final MapDirectionsWidget widget;
    final MapView mapView;

    MapReadyCallback(MapDirectionsWidget widget, MapView mapView) {
        this.widget = widget;
        this.mapView = mapView;
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {

        LatLng position = new LatLng(widget.annotation.getCoordinate().getLatitude(), widget.annotation.getCoordinate().getLongitude());

        // MapsInitializer.initialize is called before CameraUpdateFactory is used.
        MapsInitializer.initialize(mapView.getContext());
        // Zoom 19 with every gesture turned off, so the preview cannot be panned or zoomed by
        // touch.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 19.0F));
        googleMap.getUiSettings().setAllGesturesEnabled(false);

        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // A tap uses type 4 like the map button, but with neither amenities nor street
                // view shown at start.
                widget.openMap(mapView.getContext(), 4, false, false);
            }
        });

        if (!TextUtils.isEmpty(widget.boundariesUrl)) {

            // retrieve and add property boundary polylines
            final BoundaryPolygonTask boundaryRequest = new BoundaryPolygonTask(new BoundaryPolygonTask.BoundaryCallback() {
                @Override
                public void onBoundariesLoaded(ArrayList<CoordinateRegionPolygon> boundaries) {

                    if (googleMap != null) {

                        int color = ContextCompat.getColor(mapView.getContext(), android.R.color.white);
                        int strokeWidth = BaseApplication.getAppResources().getDimensionPixelSize(DimenRes.polylineWidth);

                        for (CoordinateRegionPolygon boundary : boundaries) {

                            // Null entries are skipped; each other polygon becomes a white
                            // polyline as wide as the polylineWidth dimension.
                            if (boundary != null) {
                                PolylineOptions opt = new PolylineOptions();
                                opt.addAll(boundary.getLatLngs());
                                opt.color(color);
                                opt.width(strokeWidth);
                                googleMap.addPolyline(opt);
                            }
                        }
                    }

                    // A copy is stored so openMap can pass the loaded boundaries to the full map.
                    widget.boundaries = new ArrayList<>(boundaries);
                }
            });
            boundaryRequest.execute(widget.boundariesUrl);

            // The detach listener is registered only when a request was started, and cancels that
            // request, with interruption allowed, once the MapView is detached.
            mapView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                    TaskUtils.cancelTask(boundaryRequest, true);
                }
            });
        }
    }
}
