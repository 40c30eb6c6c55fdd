/*
 * Pairs a Google Maps Marker with an arbitrary value, storing the marker alongside the value
 * ValueHolder keeps.
 */
package com.aldevex.maps.googlev2;

import com.google.android.gms.maps.model.Marker;
import com.aldevex.maps.ValueHolder;

class GoogleMarkerHolder extends ValueHolder<Marker> {
    private Marker marker;
    public GoogleMarkerHolder(Object value, Marker marker) {
        super(value);
        this.marker = marker;
    }

    public Marker getMarker() {
        return this.marker;
    }
}
