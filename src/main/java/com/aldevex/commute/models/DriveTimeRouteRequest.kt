package com.aldevex.commute.models

import com.aldevex.commute.CommuteTimeManager
import com.aldevex.search.Coordinate
import kotlinx.serialization.Serializable

/**
 * Serializable request for the drive time from a listing to a commute destination.
 */
@Serializable
data class DriveTimeRouteRequest(
    private val origin: String,
    private val destination: String,
    private val arrivalTime: String
) {

    /**
     * Drive from the listing at `coordinate` to the commute time's destination, arriving at its arrival time.
     */
    constructor(commuteTime: CommuteTime, coordinate: Coordinate) : this(
        origin = "${coordinate.latitude},${coordinate.longitude}",
        destination = "${commuteTime.latitude},${commuteTime.longitude}",
        arrivalTime = CommuteTimeManager.formatArrivalTime(commuteTime)
    )
}
