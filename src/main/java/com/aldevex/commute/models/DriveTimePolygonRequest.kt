package com.aldevex.commute.models

import com.aldevex.commute.CommuteTimeManager
import kotlinx.serialization.Serializable

/**
 * Serializable request for a drive time polygon based on a commute time.
 */
@Serializable
data class DriveTimePolygonRequest(
    private val center: String,
    private val duration: Int,
    private val departureTime: String
) {

    /**
     * Constructor that takes a `CommuteTime` object as input and extracts the center coordinates, duration, and departure time from it.
     */
    constructor(commuteTime: CommuteTime) : this(
        center = "${commuteTime.latitude},${commuteTime.longitude}",
        duration = commuteTime.duration,
        departureTime = CommuteTimeManager.formatArrivalTime(commuteTime)
    )
}
