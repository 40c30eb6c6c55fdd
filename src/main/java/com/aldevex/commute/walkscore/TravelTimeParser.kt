/*
 * Reads a travel-time response stream into a WalkScoreResult that holds a travel time in minutes.
 * It returns null when the expected JSON nesting is absent.
 */
package com.aldevex.commute.walkscore

import com.aldevex.apis.ApiManager
import com.aldevex.commute.models.WalkScoreResult
import com.aldevex.models.ResponseBase
import org.json.JSONException
import org.json.JSONObject
import java.io.InputStream
import timber.log.Timber

class TravelTimeParser {

    fun parse(inputStream: InputStream): ResponseBase? {
        val result = WalkScoreResult()

        val json = ApiManager.readStream(inputStream)
        try {
            // Example response:
            // {"response":{"results":[{"travel_times":[
            // {"seconds":"41043","minutes":"684","mode":"Driving","provider":"GMaps","distance":"1194 km","description":"Drive Time"}
            // ]}],"status":"OK"}}

            val responseObject = JSONObject(json)
            val response = responseObject.getJSONObject("response")
            val responseResults = response.getJSONArray("results")

            // Only the first result and its first travel time are used. An empty array throws
            // JSONException and ends in null.
            val firstResult = responseResults.getJSONObject(0)
            val travelTimes = firstResult.getJSONArray("travel_times")

            val firstTime = travelTimes.getJSONObject(0)
            if (firstTime.has("seconds")) {
                val secondsStr = firstTime.getString("seconds")
                // The seconds string is truncated to whole minutes, so "41043" becomes 684.
                result.travelTime = secondsStr.toInt() / 60
            } else {
                // When seconds are missing, a default of 60 minutes is used.
                result.travelTime = 60
            }

            return result
        } catch (ex: JSONException) {
            Timber.d(ex, "Error parsing JSON response")
        }

        return null
    }

    companion object
}
