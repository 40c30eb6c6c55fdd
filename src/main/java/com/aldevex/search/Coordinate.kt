/*
 * Holds a latitude and longitude in degrees. The point can be serialized with kotlinx or passed
 * through a `Parcel`, and it measures great-circle distances in meters to other points or
 * `Location`s. Both parcel paths write and read latitude before longitude.
 */
package com.aldevex.search

import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin

@Serializable
data class Coordinate(var latitude: Double, var longitude: Double) : Parcelable {
    /**
     * Always 0.0; no altitude is stored.
     */
    val defaultAltitude: Double
        get() = 0.0

    companion object {
        @JvmField
        val CREATOR =
            object : Parcelable.Creator<Coordinate> {
                override fun createFromParcel(parcel: Parcel) =
                    Coordinate(
                        parcel.readDouble(),
                        parcel.readDouble()
                    )

                override fun newArray(size: Int): Array<Coordinate?> {
                    return arrayOfNulls(size)
                }
            }
    }

    /**
     * Uses the spherical law of cosines for the central angle in degrees, then scales at 69.09
     * miles per degree and 1609.344 meters per mile. Points one degree of latitude apart give
     * about 111,190 m. The clamp keeps rounding for identical points from pushing the cosine past
     * 1, which would make `acos` NaN; the clamped result is 0.
     */
    fun distanceTo(other: Location): Double {
        return 69.09 * Math.toDegrees(
            acos((
                sin(
                    Math.toRadians(latitude)
                ) * sin(
                    Math.toRadians(other.latitude)
                ) + cos(
                    Math.toRadians(latitude)
                ) * cos(
                    Math.toRadians(other.latitude)
                ) * cos(
                    Math.toRadians(longitude - other.longitude)
                )).coerceIn(-1.0, 1.0)
            )
        ) * 1609.344
    }

    /**
     * Same formula as the `Location` overload, applied to another `Coordinate`.
     */
    fun distanceTo(coord: Coordinate): Double {
        return 69.09 * Math.toDegrees(
            acos((
                sin(
                    Math.toRadians(latitude)
                ) * sin(
                    Math.toRadians(coord.latitude)
                ) + cos(
                    Math.toRadians(latitude)
                ) * cos(
                    Math.toRadians(coord.latitude)
                ) * cos(
                    Math.toRadians(longitude - coord.longitude)
                )).coerceIn(-1.0, 1.0)
            )
        ) * 1609.344
    }

    override fun toString(): String {
        return "($latitude,$longitude)"
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order must match the read order in `CREATOR`.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeDouble(latitude)
        parcel.writeDouble(longitude)
    }
}
