/*
 * Holds a walk-score reply: origin, geometry type, commute mode, timing values, status and polygon
 * coordinates. The string setters turn raw names into enum values. Each of them handles unknown
 * input differently: the type setter yields null, the status setter throws. Callers should check
 * isResponseOkay before using the coordinates.
 */
package com.aldevex.commute.models

import com.aldevex.commute.constants.CommuteType
import com.aldevex.models.ResponseBase
import com.aldevex.search.CoordinateRegionPolygon

class WalkScoreResult : ResponseBase() {
    var origin: String? = null
    var type: WalkScoreGeometryType? = null
    var mode: CommuteType? = null
    var precision = 0
    var time = 0
    var travelTime = 0
    var status: WalkScoreStatus? = null
    var coordinates: List<CoordinateRegionPolygon>? = null
    /**
     * True only when the status was set and equals OK; a null status counts as not okay.
     */
    fun isResponseOkay(): Boolean {
        return status != null && status == WalkScoreStatus.OK
    }

    override fun toString(): String {
        return "WalkScoreResponse{" +
                "origin='" + origin + '\''.toString() +
                ", type=" + type +
                ", mode=" + mode +
                ", precision=" + precision +
                ", time=" + time +
                '}'.toString()
    }

    enum class WalkScoreStatus {
        OK,
        MISSING_REQUIRED_PARAMETER,
        INVALID_PARAMETER_VALUE,
        INTERNAL_ERROR
    }

    enum class WalkScoreGeometryType {
        POLYGON, MULTI_POLYGON;

        companion object {
            /**
             * Linear scan matching the exact, case-sensitive constant name, so "POLYGON" matches
             * but "Polygon" gives null.
             */
            fun fromName(key: String): WalkScoreGeometryType? {
                for (t in values()) {
                    if (t.name == key) {
                        return t
                    }
                }
                return null
            }
        }
    }

    fun setMode(modeString: String?) {
        mode = CommuteType.fromName(modeString)
    }

    fun setStatus(statusString: String?) {
        // valueOf throws IllegalArgumentException for any name outside the four constants, and the
        // !! throws on null.
        status = WalkScoreStatus.valueOf(statusString!!)
    }

    fun setType(typeString: String) {
        type = WalkScoreGeometryType.Companion.fromName(typeString)
    }
}
