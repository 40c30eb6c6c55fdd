package com.aldevex.commute

import com.aldevex.commute.models.CommuteTime
import com.aldevex.search.CoordinateRegionPolygon

/**
 * Listener for commute time change events
 */
interface CommuteTimeListener {

    /**
     * A method that is called when a CommuteTime has been updated
     */
    fun onCommuteTimeUpdated(commuteTime: CommuteTime?)

    /**
     * A method that is called when regions have been loaded for a commute time
     */
    fun onCommuteRegionsLoaded(commuteTime: CommuteTime, polygons: List<CoordinateRegionPolygon>)
}
