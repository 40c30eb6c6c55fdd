/*
 * A region given by a center point and a full span in degrees. Each bound is the center plus or
 * minus half the span, and containment compares a point against those bounds, ends included. The
 * parcel form holds the four constructor values in declaration order.
 */
package com.aldevex.search

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("CoordinateRegionCenterSpan")
data class CoordinateRegionCenterSpan(
    override var centerLatitude: Double = 0.0,
    override var centerLongitude: Double = 0.0,
    override var latitudeDelta: Double = 0.0,
    override var longitudeDelta: Double = 0.0
) : CoordinateRegion(), Parcelable {
    /**
     * For example, center 10 and delta 4 give min 8 and max 12.
     */
    override val minLatitude: Double
        get() = centerLatitude - latitudeDelta / 2.0

    override val maxLatitude: Double
        get() = centerLatitude + latitudeDelta / 2.0

    override val minLongitude: Double
        get() = centerLongitude - longitudeDelta / 2.0

    override val maxLongitude: Double
        get() = centerLongitude + longitudeDelta / 2.0

    /**
     * Longitudes are compared as plain numbers. With center 179 and delta 4, the max is 181, and a
     * point at -179 tests false. A negative span makes min exceed max, so no point is contained.
     */
    override fun contains(lat: Double, lon: Double): Boolean {
        return lat >= minLatitude &&
               lat <= maxLatitude &&
               (lon >= minLongitude &&
               lon <= maxLongitude)
    }

    override fun toString(): String {
        return "Center = $centerLatitude, $centerLongitude span=$latitudeDelta, $longitudeDelta"
    }

    companion object {
        @JvmField
        @Suppress("unused")
        val CREATOR =
            object : Parcelable.Creator<CoordinateRegionCenterSpan> {
                override fun createFromParcel(parcel: Parcel) =
                    CoordinateRegionCenterSpan(
                        parcel.readDouble(),
                        parcel.readDouble(),
                        parcel.readDouble(),
                        parcel.readDouble()
                    )

                override fun newArray(size: Int): Array<CoordinateRegionCenterSpan?> {
                    return arrayOfNulls(size)
                }
            }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order must match the four reads in `createFromParcel`.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeDouble(centerLatitude)
        parcel.writeDouble(centerLongitude)
        parcel.writeDouble(latitudeDelta)
        parcel.writeDouble(longitudeDelta)
    }
}
