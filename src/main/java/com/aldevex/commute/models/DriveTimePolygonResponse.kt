package com.aldevex.commute.models

import kotlinx.serialization.Serializable

/**
 * The area reachable within a commute time, as a flat list of latitude, longitude pairs,
 * or the server's error message.
 */
@Serializable
data class DriveTimePolygonResponse(
    val polygons: List<Double>? = null,
    val errorMessage: String? = null
)
