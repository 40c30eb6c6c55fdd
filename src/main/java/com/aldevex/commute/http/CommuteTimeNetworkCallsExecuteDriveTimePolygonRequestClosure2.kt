package com.aldevex.commute.http

import com.aldevex.search.CoordinateRegionPolygon

/**
 * Converts a flat list of coordinates into a CoordinateRegionPolygon, taking each consecutive pair of values as one point.
 * A trailing unpaired value is ignored.
 */
internal object CommuteTimeNetworkCallsExecuteDriveTimePolygonRequestClosure2 : (List<Double>) -> CoordinateRegionPolygon {
    override fun invoke(points: List<Double>): CoordinateRegionPolygon {
        // Integer division drops an odd trailing value: five values give length 2, so indices 0
        // through 3 are read and index 4 is skipped.
        val length = points.size / 2
        return CoordinateRegionPolygon().apply {
            repeat(length) { index ->
                val latitude = points[index * 2]
                val longitude = points[index * 2 + 1]
                addPoint(latitude = latitude, longitude = longitude)
            }
        }
    }
}
