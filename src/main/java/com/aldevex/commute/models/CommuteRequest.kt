/*
 * Mutable holder for a commute query; every field starts as null, zero or false.
 */
package com.aldevex.commute.models

import com.aldevex.commute.constants.CommuteType

class CommuteRequest {
    var mode: CommuteType? = null
    var origin: String? = null
    var destination: String? = null
    var travelTime = 0
    var time = 0
    var roundTrip = false
}
