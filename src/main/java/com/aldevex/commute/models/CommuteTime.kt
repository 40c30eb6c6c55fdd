/*
 * Holds one saved commute destination with its search settings, per-mode travel times and the
 * polygons returned for it, and carries it across Android components as a Parcel. Travel times sit
 * in a private TravelTime reachable only through the CommuteType-keyed setter and getter, and the
 * bounding box is derived from the polygons on each read. writeToParcel and createFromParcel must
 * handle fields in the same order, using int flags to mark a null commute type or polygon list.
 */
package com.aldevex.commute.models

import android.os.Parcel
import android.os.Parcelable
import com.aldevex.commute.constants.CommuteType
import com.aldevex.search.CoordinateRegionMinMax
import com.aldevex.search.CoordinateRegionPolygon
import java.util.UUID
import kotlin.jvm.Transient

data class CommuteTime(
    var id: UUID? = null,
    var name: String? = null,
    var address: String? = null,
    var position: Int = -1,
    var duration: Int = 30,
    var arrivalTime: Int = 9,
    var isActive: Boolean = true,
    var isRushHour: Boolean = false,
    var latitude: Double = 0.0,
    var longitude: Double = 0.0,
    var commuteType: CommuteType? = CommuteType.DRIVE,
    @Transient
    private val travelTimeValues: TravelTime = TravelTime(),
    @Transient
    var hasLoaded: Boolean = false,
    @Transient
    var polygons: List<CoordinateRegionPolygon>? = null
) : Parcelable {

    fun setTravelTimeValue(travelType: CommuteType, value: Int) {
        when (travelType) {
            CommuteType.DRIVE -> travelTimeValues.driveTime = value
            CommuteType.TRANSIT -> travelTimeValues.transitTime = value
            CommuteType.WALK -> travelTimeValues.walkTime = value
            CommuteType.BIKE -> travelTimeValues.bicycleTime = value
        }
    }

    fun clearTravelTimes() {
        travelTimeValues.clear()
    }

    fun getId(): String? {
        return id?.toString()
    }

    /**
     * Union of all polygon extents, e.g. polygons spanning latitudes 10..12 and 11..15 give
     * 10..15; null when polygons is null or empty.
     */
    val boundingBox: CoordinateRegionMinMax?
        get() {
            if (hasPolygons()) {
                val minLat = polygons?.minOfOrNull { it.minLatitude }
                val minLon = polygons?.minOfOrNull { it.minLongitude }
                val maxLat = polygons?.maxOfOrNull { it.maxLatitude }
                val maxLon = polygons?.maxOfOrNull { it.maxLongitude }
                // The min/max calls return nullable values, so these checks are needed before
                // building the region even though hasPolygons already passed.
                if (minLat != null && minLon != null && maxLat != null && maxLon != null) {
                    return CoordinateRegionMinMax(minLat, minLon, maxLat, maxLon)
                }
            }
            return null
        }

    fun getTravelTimeFor(travelType: CommuteType): Int {
        // This when is an expression with no else, so it compiles only while it names every
        // CommuteType; a new type must be added here and in the setter above.
        return when (travelType) {
            CommuteType.DRIVE -> travelTimeValues.driveTime
            CommuteType.TRANSIT -> travelTimeValues.transitTime
            CommuteType.WALK -> travelTimeValues.walkTime
            CommuteType.BIKE -> travelTimeValues.bicycleTime
        }
    }

    fun hasPolygons(): Boolean {
        return !polygons.isNullOrEmpty()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Each write here must match a read in createFromParcel in the same order, or every later
        // field is read from the wrong bytes.
        parcel.writeSerializable(id)
        parcel.writeString(name)
        parcel.writeString(address)
        parcel.writeInt(position)
        parcel.writeInt(duration)
        parcel.writeInt(arrivalTime)
        parcel.writeInt(if (isActive) 1 else 0)
        parcel.writeInt(if (isRushHour) 1 else 0)
        parcel.writeDouble(latitude)
        parcel.writeDouble(longitude)

        // A 1/0 flag precedes the name so the reader knows whether a string follows.
        if (commuteType != null) {
            parcel.writeInt(1)
            parcel.writeString(commuteType?.name)
        } else {
            parcel.writeInt(0)
        }

        travelTimeValues.writeToParcel(parcel, 0)

        parcel.writeInt(if (hasLoaded) 1 else 0)
        // Flag, count, then each polygon: null writes only 0, while an empty list writes 1 and 0
        // and is read back as an empty list, not null.
        if (polygons != null) {
            parcel.writeInt(1)
            parcel.writeInt(polygons?.size ?: 0)
            polygons?.forEach {
                it.writeToParcel(parcel, 0)
            }
        } else {
            parcel.writeInt(0)
        }
    }

    companion object CREATOR : Parcelable.Creator<CommuteTime> {
        override fun createFromParcel(parcel: Parcel): CommuteTime {
            val id = parcel.readSerializable() as UUID?
            val name = parcel.readString()
            val address = parcel.readString()
            val position = parcel.readInt()
            val duration = parcel.readInt()
            val arrivalTime = parcel.readInt()
            val isActive = parcel.readInt() != 0
            val isRushHour = parcel.readInt() != 0
            val latitude = parcel.readDouble()
            val longitude = parcel.readDouble()

            val commuteType: CommuteType? = if (parcel.readInt() != 0) {
                // valueOf throws IllegalArgumentException if the parcelled name matches no
                // CommuteType.
                CommuteType.valueOf(parcel.readString()!!)
            } else {
                null
            }

            val travelTimeValues = TravelTime.CREATOR.createFromParcel(parcel) as TravelTime

            val hasLoaded = parcel.readInt() != 0

            val polygons: MutableList<CoordinateRegionPolygon>? = if (parcel.readInt() != 0) {
                val count = parcel.readInt()
                mutableListOf<CoordinateRegionPolygon>().apply {
                    for (i in 0 until count) {
                        add(CoordinateRegionPolygon.CREATOR.createFromParcel(parcel) as CoordinateRegionPolygon)
                    }
                }
            } else {
                null
            }

            return CommuteTime(
                id,
                name,
                address,
                position,
                duration,
                arrivalTime,
                isActive,
                isRushHour,
                latitude,
                longitude,
                commuteType,
                travelTimeValues,
                hasLoaded,
                polygons
            )
        }

        /**
         * Called by the framework for arrays of parcelled items; every slot starts null.
         */
        override fun newArray(size: Int): Array<CommuteTime?> {
            return arrayOfNulls(size)
        }
    }
}
