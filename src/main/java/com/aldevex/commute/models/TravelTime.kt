/*
 * Holds a commute's travel time in minutes for each of four ways of travel, and clear sets all
 * four back to 0. It is parceled as four ints in the order drive, transit, walk, bicycle, and
 * createFromParcel reads them back in that order.
 */
package com.aldevex.commute.models

import android.os.Parcel
import android.os.Parcelable

/**
 * The travel times (in minutes) to a commute destination for each way of travel; 0 = not known yet.
 */
data class TravelTime(
    var driveTime: Int = 0,
    var transitTime: Int = 0,
    var walkTime: Int = 0,
    var bicycleTime: Int = 0
) : Parcelable {

    fun clear() {
        driveTime = 0
        transitTime = 0
        walkTime = 0
        bicycleTime = 0
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(driveTime)
        parcel.writeInt(transitTime)
        parcel.writeInt(walkTime)
        parcel.writeInt(bicycleTime)
    }

    /**
     * createFromParcel passes the four reads to the constructor by position, so they must follow
     * the order writeToParcel uses, or the modes get swapped.
     */
    companion object CREATOR : Parcelable.Creator<TravelTime> {
        override fun createFromParcel(parcel: Parcel): TravelTime {
            return TravelTime(parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt())
        }

        override fun newArray(size: Int): Array<TravelTime?> {
            return arrayOfNulls(size)
        }
    }
}
