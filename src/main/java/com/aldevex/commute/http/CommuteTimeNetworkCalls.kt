/*
 * Runs the commute network lookups as suspend functions: drive-time and walk-score region
 * polygons, and per-mode travel times. Each function builds a request from the CommuteTime, runs
 * the blocking work on Dispatchers.IO, then reports to its listener on Dispatchers.Main. Any
 * Exception inside a function, including a non-success status or a missing body field, is logged
 * with Timber and reported through the listener's failure callback rather than thrown to the
 * caller. Route lookups write the time they find back into the CommuteTime, and
 * combinedTravelTimeTask runs them in parallel before storing the result.
 */
package com.aldevex.commute.http

import com.aldevex.commute.CommuteTimeListener
import com.aldevex.commute.CommuteTimeManager
import com.aldevex.commute.CommuteTypeListener
import com.aldevex.commute.constants.CommuteType
import com.aldevex.commute.models.CommuteTime
import com.aldevex.commute.models.DriveTimePolygonRequest
import com.aldevex.commute.models.DriveTimeRouteRequest
import com.aldevex.config.BrandConfig
import com.aldevex.db.network.NetworkService
import com.aldevex.http.replaceBaseUrlString
import com.aldevex.search.Coordinate
import com.aldevex.walkscore.createRequest
import com.aldevex.walkscore.fromCommuteTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import timber.log.Timber

suspend fun executeDriveTimePolygonRequest(
    networkService: NetworkService, commuteTime: CommuteTime, listener : CommuteTimeListener?
) {
    // Turns the returned polygon list into a single region polygon
    val toRegionPolygon = CommuteTimeNetworkCallsExecuteDriveTimePolygonRequestClosure2
    // Building the request, the call itself, a non-success status and a missing polygon list all
    // land in the catch below, where the listener gets onCommuteTimeUpdated in place of regions.
    try {
        val body = DriveTimePolygonRequest(commuteTime)
        val call = networkService.getApi().postDriveTimePolygon(replaceBaseUrlString(BrandConfig.getInstance().getString("mraDriveTimePolygonsURL")), body)
        val response = withContext(Dispatchers.IO) {
            call.execute()
        }

        if(!response.isSuccessful) throw Exception("Unsuccessful call to get polygons ${response.message()}")
        val polygonResponse = response.body()
        // A missing listener also ends up in the error path
        polygonResponse?.polygons?.let {
            withContext(Dispatchers.Main) {
                listener?.onCommuteRegionsLoaded(commuteTime, listOf(toRegionPolygon.invoke(it)))
            }
        } ?: throw(Exception(polygonResponse?.errorMessage))
    } catch (e : Exception) {
        Timber.d(e)
        withContext(Dispatchers.Main) {listener?.onCommuteTimeUpdated(commuteTime)}
    }
}

suspend fun executeDriveTimeRouteRequest(
    networkService: NetworkService,
    commuteTime: CommuteTime,
    type: CommuteType,
    coordinate: Coordinate,
    listener : CommuteTypeListener?
): Int? {
    // Returns the travel time on success and null on any failure, and the listener gets
    // onCommuteTypeSelected or onCommuteTypeCleared to match.
    try {
        val body = DriveTimeRouteRequest(commuteTime, coordinate)
        val call = networkService.getApi().postDriveTimeRoute(replaceBaseUrlString(BrandConfig.getInstance().getString("mraDriveTimeURL")), body)
        val result = withContext(Dispatchers.IO) {
            val response = call.execute()

            if(!response.isSuccessful) throw Exception("Unsuccessful call to get travel time ${response.message()}")
            val routeResponse = response.body()
            // A null body or a null travelTime throws with the body's errorMessage, which may
            // itself be null. A present value is stored on commuteTime before it becomes the
            // block's result.
            routeResponse?.travelTime.also {
                it?.let { commuteTime.setTravelTimeValue (CommuteType.DRIVE, it) }
            } ?: throw(Exception(routeResponse?.errorMessage))
        }
        withContext(Dispatchers.Main) {
            listener?.onCommuteTypeSelected(result, type)
        }
        return result
    } catch (e : Exception) {
        Timber.d(e)
        withContext(Dispatchers.Main) {listener?.onCommuteTypeCleared()}
    }
    return null
}

suspend fun executeWalkScorePolygonRequest(
    commuteTime: CommuteTime,
    walkScoreApiKey : String,
    listener : CommuteTimeListener?
) {
    try {
        val request = fromCommuteTime(commuteTime)
        val result = withContext(Dispatchers.IO) {
            WalkScoreService(walkScoreApiKey).fetchWalkScore(request)
        }

        if(result == null || !result.isResponseOkay()) throw(Exception("No polygon results"))
        withContext(Dispatchers.Main) {
            // A null coordinates list throws inside this Main block, and the outer catch still
            // handles it. The listener then gets onCommuteTimeUpdated instead of regions.
            listener?.onCommuteRegionsLoaded(commuteTime, result.coordinates ?: throw Exception("No coordinates provided"))
        }
    } catch (e : Exception) {
        Timber.e(e, "Result error")
        withContext(Dispatchers.Main) { listener?.onCommuteTimeUpdated(commuteTime) }
    }
}

suspend fun executeWalkScoreRouteRequest(
    commuteTime: CommuteTime,
    walkScoreApiKey: String,
    type: CommuteType,
    coordinate: Coordinate,
    listener : CommuteTypeListener?
): Int? {
    try {
        val request = createRequest(commuteTime, type, coordinate.latitude, coordinate.longitude)
        val result = withContext(Dispatchers.IO) {
            WalkScoreService(walkScoreApiKey).fetchWalkScoreResponse(request)
        }
        // A null response is the only case rejected here. result.travelTime is used as is and
        // stored under the requested type before the listener is told.
        if(result == null) throw Exception("Travel time null")
        val v = result.travelTime
        commuteTime.setTravelTimeValue(type, v)
        withContext(Dispatchers.Main) {
            listener?.onCommuteTypeSelected(v, type)
        }
        return v
    } catch (e : Exception) {
        Timber.d(e)
        withContext(Dispatchers.Main) {listener?.onCommuteTypeCleared()}
    }
    return null
}

/** Fetches every travel time not known yet in parallel, then stores the updated commute time. */
suspend fun combinedTravelTimeTask(
    networkService: NetworkService,
    commuteTime: CommuteTime,
    walkScoreApiKey : String,
    coordinate: Coordinate,
    listener : CommuteTypeListener?
) {
    coroutineScope {
        // A stored value of 0 counts as not yet known. For example, if WALK already holds 12, that
        // async returns 12 with no request and no listener call. If it holds 0,
        // executeWalkScoreRouteRequest runs and may yield null. The awaited list is discarded.
        listOf(
            async {commuteTime.getTravelTimeFor(CommuteType.WALK).takeIf { it != 0} ?: executeWalkScoreRouteRequest(commuteTime, walkScoreApiKey, CommuteType.WALK, coordinate, listener)},
            async {commuteTime.getTravelTimeFor(CommuteType.BIKE).takeIf { it != 0} ?: executeWalkScoreRouteRequest(commuteTime, walkScoreApiKey, CommuteType.BIKE, coordinate, listener)},
            async {commuteTime.getTravelTimeFor(CommuteType.TRANSIT).takeIf { it != 0} ?: executeWalkScoreRouteRequest(commuteTime, walkScoreApiKey, CommuteType.TRANSIT, coordinate, listener)},
            async {commuteTime.getTravelTimeFor(CommuteType.DRIVE).takeIf { it != 0} ?: executeDriveTimeRouteRequest(networkService, commuteTime, CommuteType.DRIVE, coordinate, listener)},
        ).awaitAll()
        // This line runs only after awaitAll, so every mode's lookup has finished writing into
        // commuteTime before it is stored, whether the lookup succeeded or not.
        CommuteTimeManager.getInstance().replaceTime(commuteTime)
    }
}
