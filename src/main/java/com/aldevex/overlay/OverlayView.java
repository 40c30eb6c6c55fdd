/*
 * Enum of overlay views, each tied to a short resource name; a static map built at class load
 * gives reverse lookup from that name. toString returns the constant name, not the resource name.
 */
package com.aldevex.overlay;

import java.util.HashMap;
import java.util.Map;

public enum OverlayView {
    MLS_NUMBER("mls_num"),
    STATUS("status"),
    PRICE("price"),
    ADDRESS("address"),
    CITY("city"),
    STATE("state"),
    STYLE("style"),
    REALTOR("realtor"),
    BROKER_RECIPROCITY("broker_reciprocity"),
    FINISHED_SQUARE_FEET("sf"),
    YEAR_BUILT("yb"),
    BEDROOMS("br"),
    BATHROOMS("ba");

    private static final Map<String, OverlayView> nameMap;
    static {
        nameMap = new HashMap<String, OverlayView>();
        for (OverlayView ov : OverlayView.values()) {
            nameMap.put(ov.mResourceName, ov);
        }
    }

    private String mResourceName;

    OverlayView(String resourceName) {
        mResourceName = resourceName;
    }

    static public OverlayView fromString(String name) {
        // Unknown or null names return null rather than throwing, unlike valueOf.
        if (nameMap.containsKey(name))
            return nameMap.get(name);
        else
            return null;
    }

    public String getResourceName() {
        return mResourceName;
    }

    @Override
    public String toString() {
        return name();
    }
}
