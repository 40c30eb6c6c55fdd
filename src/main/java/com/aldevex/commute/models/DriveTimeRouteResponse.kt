package com.aldevex.commute.models

import kotlinx.serialization.Serializable

/**
 * Drive time in minutes for a DriveTimeRouteRequest, or the server's error message.
 */
@Serializable
data class DriveTimeRouteResponse(
    val travelTime: Int? = null,
    val errorMessage: String? = null
)
