package com.aldevex.walkscore

import com.aldevex.commute.constants.CommuteType
import com.aldevex.commute.models.CommuteRequest
import com.aldevex.commute.models.CommuteTime

/**
 * The Walk Score travel time polygon request for a commute time: the area reachable from its
 * destination within its duration, by its way of travel.
 */
fun fromCommuteTime(commuteTime: CommuteTime): CommuteRequest {
    return CommuteRequest().apply {
        mode = commuteTime.commuteType
        // The commute destination is the origin here, since the area spreads out from it. No
        // destination is set.
        origin = "${commuteTime.latitude},${commuteTime.longitude}"
        travelTime = commuteTime.duration
        time = commuteTime.arrivalTime
    }
}

/**
 * The Walk Score travel time request from a listing at latitude, longitude to a commute time's destination.
 */
fun createRequest(commuteTime: CommuteTime, type: CommuteType, latitude: Double, longitude: Double): CommuteRequest {
    return CommuteRequest().apply {
        mode = type
        // The listing comes first and the commute destination second, e.g. "47.61,-122.33". No
        // travelTime is set, unlike in fromCommuteTime.
        origin = "$latitude,$longitude"
        destination = "${commuteTime.latitude},${commuteTime.longitude}"
        time = commuteTime.arrivalTime
    }
}
