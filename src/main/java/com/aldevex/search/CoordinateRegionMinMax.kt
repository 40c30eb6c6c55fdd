/*
 * Holds a latitude/longitude box as four bounds, derives its center and spans from them, and
 * parcels the bounds in a fixed order that ParcelCreator reads back in the same order.
 */
package com.aldevex.search

import android.os.Parcel
import android.os.Parcelable
import java.util.Locale
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Suppress("unused")
@Serializable
@SerialName("CoordinateRegionMinMax")
class CoordinateRegionMinMax (
        override var minLatitude: Double = 0.0,
        override var minLongitude: Double = 0.0,
        override var maxLatitude: Double = 0.0,
        override var maxLongitude: Double = 0.0
    )
    : CoordinateRegion() ,  Parcelable
{
    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<CoordinateRegionMinMax> = ParcelCreator()
    }

    // Edges are inclusive, and bounds are compared directly, so a box with minLongitude above
    // maxLongitude contains nothing.
    override fun contains(latitude: Double, longitude: Double): Boolean {
        return  latitude >= minLatitude && latitude <= maxLatitude &&
                longitude >= minLongitude && longitude <= maxLongitude
    }

    // Midpoint of the bounds: minLatitude 10 and maxLatitude 20 give 15.
    override val centerLatitude: Double  get() = (minLatitude + maxLatitude) / 2.0
    override val centerLongitude: Double get() = (minLongitude + maxLongitude) / 2.0
    // Negative when a min bound exceeds its max, since nothing here orders them.
    override val latitudeDelta: Double  get() = maxLatitude - minLatitude
    override val longitudeDelta: Double get() = maxLongitude - minLongitude

    override fun toString(): String {
        // Uses the default locale, so decimals may print with commas.
        return String.format(
            Locale.getDefault(),
            "[minLat, minLng, maxLat, maxLng] = %f, %f, %f, %f\n[latSpan, lngSpan] = %f, %f",
            minLatitude, minLongitude,
            maxLatitude, maxLongitude,
            latitudeDelta, longitudeDelta
        )
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            // This order must match the four positional reads in createFromParcel.
            writeDouble(minLatitude)
            writeDouble(minLongitude)
            writeDouble(maxLatitude)
            writeDouble(maxLongitude)
        }
    }

    internal class ParcelCreator : Parcelable.Creator<CoordinateRegionMinMax> {
        override fun createFromParcel(parcel: Parcel): CoordinateRegionMinMax {
            // The reads map by position to minLatitude, minLongitude, maxLatitude and
            // maxLongitude.
            return CoordinateRegionMinMax(
                parcel.readDouble(),
                parcel.readDouble(),
                parcel.readDouble(),
                parcel.readDouble()
            )
        }

        override fun newArray(size: Int): Array<CoordinateRegionMinMax?> {
            return arrayOfNulls(size)
        }
    }
}
