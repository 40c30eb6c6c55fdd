/*
 * Parses a WalkScore response stream into a WalkScoreResult. It copies the status, origin, mode,
 * precision and time fields, then converts the geometry into a list of CoordinateRegionPolygon.
 * Each outer entry of the geometry's coordinates becomes one polygon. Its first ring is the
 * outline and any later rings are added as pockets. Any JSONException is logged and yields null.
 */
package com.aldevex.commute.walkscore

import com.aldevex.apis.ApiManager
import com.aldevex.commute.models.WalkScoreResult
import com.aldevex.models.ResponseBase
import com.aldevex.search.Coordinate
import com.aldevex.search.CoordinateRegionPolygon
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.InputStream
import timber.log.Timber

class WalkScoreParser {

    fun parse(inputStream: InputStream): ResponseBase? {
        try {
            val result = WalkScoreResult()

            val json = ApiManager.readStream(inputStream)
            val responseObject = JSONObject(json)
            // Status, origin, mode, precision and time are optional, defaulting to "" or 0. The
            // response, geometry, type and coordinates are required, and a missing one throws.
            result.setStatus(responseObject.optString("status", ""))

            val response = responseObject.getJSONObject("response")
            result.origin = response.optString("origin", "")
            result.setMode(response.optString("mode", ""))
            result.precision = response.optInt("precision", 0)
            result.time = response.optInt("time", 0)

            val geometry = response.getJSONObject("geometry")
            result.setType(geometry.getString("type"))

            val polygons = ArrayList<CoordinateRegionPolygon>()
            val sideArray = geometry.getJSONArray("coordinates")
            val sideCount = sideArray.length()

            // The outer entry at sideIndex holds rings, and each ring is an array of coordinate
            // pairs.
            for (sideIndex in 0 until sideCount) {
                val sideItem = sideArray.getJSONArray(sideIndex)
                val segmentCount = sideItem.length()
                var regionPolygon: CoordinateRegionPolygon? = null

                for (segmentIndex in 0 until segmentCount) {
                    val segmentItem = sideItem.getJSONArray(segmentIndex)
                    if (segmentIndex == 0) {
                        // first segment is the 'real' polygon, subsequent segments are pockets
                        regionPolygon = parsePolygon(segmentItem)
                    } else {
                        // regionPolygon is always set by ring 0, so every later ring attaches to
                        // that outline.
                        regionPolygon?.let {
                            val coordinates = parseCoordinates(segmentItem)
                            it.addPocketPoints(coordinates.toMutableList())
                        }
                    }
                }

                // An entry with no rings leaves regionPolygon null and adds nothing.
                regionPolygon?.let {
                    polygons.add(it)
                }
            }

            result.coordinates = polygons
            return result
        } catch (ex: JSONException) {
            // Json parsing error
            Timber.e(ex, "Error parsing WalkScore result")
        }

        return null
    }

    @Throws(JSONException::class)
    protected fun parseCoordinates(coordinates: JSONArray): List<Coordinate> {
        val result = ArrayList<Coordinate>()

        val sideCount = coordinates.length()
        for (sideIndex in 0 until sideCount) {
            val sideItem = coordinates.getJSONArray(sideIndex)
            // Each pair is read in reverse, passing element 1 before element 0. For example,
            // [-122.4, 37.7] becomes Coordinate(37.7, -122.4).
            result.add(Coordinate(sideItem.getDouble(1), sideItem.getDouble(0)))
        }

        return result
    }

    @Throws(JSONException::class)
    protected fun parsePolygon(coordinates: JSONArray): CoordinateRegionPolygon {
        val segmentPolygon = CoordinateRegionPolygon()
        val sideCount = coordinates.length()

        for (sideIndex in 0 until sideCount) {
            val sideItem = coordinates.getJSONArray(sideIndex)
            // Uses the same reversed pair order as parseCoordinates, but adds points straight onto
            // a new polygon.
            segmentPolygon.addPoint(sideItem.getDouble(1), sideItem.getDouble(0))
        }

        return segmentPolygon
    }

    companion object
}
