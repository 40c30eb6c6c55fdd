package com.aldevex.branding

import android.net.Uri
import com.aldevex.BaseApplication
import com.aldevex.R
import com.aldevex.commute.models.CommuteRequest
import java.util.Locale

/**
 * URLs of the Walk Score travel time APIs, under the string resource walk_score_api_url
 * (Walk Score's https://api2.walkscore.com/api/v1; here the stand-in server).
 */
object WalkScoreUrls {
    /**
     * Read at every access rather than once, so the base URL is taken from the current resources
     * each time a URL is built.
     */
    private val POLYGON_URL get() = BaseApplication.app.getString(R.string.walk_score_api_url) + "/traveltime_polygon/json"
    private val TRAVEL_TIME_URL get() = BaseApplication.app.getString(R.string.walk_score_api_url) + "/traveltime/json"

    /**
     * The area reachable from the request's origin within its travel time (minutes; the API takes seconds).
     */
    fun buildPolygonUrl(request: CommuteRequest, apiKey: String): String {
        // appendQueryParameter percent-encodes each value, so origins and destinations with commas
        // or spaces need no escaping here.
        return Uri.parse(POLYGON_URL).buildUpon()
            .appendQueryParameter("wsapikey", apiKey)
            .appendQueryParameter("origin", request.origin)
            .appendQueryParameter("mode", modeName(request))
            .appendQueryParameter("time", (request.travelTime * 60).toString())
            .build()
            .toString()
    }

    /**
     * The travel time from the request's origin to its destination.
     */
    fun buildTravelTimeUrl(request: CommuteRequest, apiKey: String): String {
        return Uri.parse(TRAVEL_TIME_URL).buildUpon()
            .appendQueryParameter("wsapikey", apiKey)
            .appendQueryParameter("mode", modeName(request))
            .appendQueryParameter("origin", request.origin)
            .appendQueryParameter("destination", request.destination)
            .build()
            .toString()
    }

    private fun modeName(request: CommuteRequest): String {
        // No mode means driving; Locale.US keeps the lowercasing the same whatever the device
        // language.
        return (request.mode?.name ?: "DRIVE").lowercase(Locale.US)
    }
}
