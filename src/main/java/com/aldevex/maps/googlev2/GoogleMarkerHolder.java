package com.aldevex.maps.googlev2;

import com.google.android.gms.maps.model.c_2;
import com.aldevex.maps.ValueHolder;

class GoogleMarkerHolder extends ValueHolder<c_2> {
    private c_2 marker;
    public GoogleMarkerHolder(Object value, c_2 marker) {
        super(value);
        this.marker = marker;
    }

    public c_2 getMarker() {
        return this.marker;
    }
}
