/*
 * Builds Walk Score request URLs from a commute request and the stored API key, reads each
 * response as a stream through the base HTTP service, and parses it. The polygon call and the
 * travel-time call differ only in URL builder, parser and cast.
 */
package com.aldevex.commute.http

import com.aldevex.branding.WalkScoreUrls
import com.aldevex.commute.models.CommuteRequest
import com.aldevex.commute.models.WalkScoreResult
import com.aldevex.commute.walkscore.TravelTimeParser
import com.aldevex.commute.walkscore.WalkScoreParser
import com.aldevex.exceptions.AldeVexException
import com.aldevex.http.BaseHttpService
import java.io.IOException

/**
 * Service that fetches Walk Score results for a commute request using the given API key.
 * */
class WalkScoreService(private val apiKey: String) : BaseHttpService() {

    @Throws(IOException::class, AldeVexException::class)
    fun fetchWalkScore(request: CommuteRequest): WalkScoreResult {
        val url = WalkScoreUrls.buildPolygonUrl(request = request, apiKey = this.apiKey)
        val response = getStream(url)
        // A hard cast: a parser result of any other type throws ClassCastException instead of
        // returning.
        return WalkScoreParser().parse(response) as WalkScoreResult
    }

    @Throws(IOException::class, AldeVexException::class)
    fun fetchWalkScoreResponse(request: CommuteRequest): WalkScoreResult? {
        val url = WalkScoreUrls.buildTravelTimeUrl(request = request, apiKey = this.apiKey)
        val response = getStream(url)
        // The safe cast returns null when the parsed result is not a WalkScoreResult.
        return TravelTimeParser().parse(response) as? WalkScoreResult
    }
}
