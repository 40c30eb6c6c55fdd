/*
 * A polygon region made of an outer ring of coordinates plus optional inner "pocket" rings. Adding
 * points to the outer ring widens a min/max bounding box, and the center and delta properties are
 * derived from that box. Point queries use a ray-casting test: contains checks only the outer
 * ring, and isPointInPolygonList also rules out points that fall inside a pocket. The region can
 * be serialized with kotlinx or written to a Parcel and rebuilt by CREATOR, which reads the fields
 * back in the order writeToParcel writes them.
 */
package com.aldevex.search

import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.maps.model.LatLng
import kotlinx.serialization.Serializable

/**
 * The bounds start at 181/-181, outside the valid coordinate range, so the first expandBounds call
 * overwrites all four.
 */
@Serializable
class CoordinateRegionPolygon(
    override var minLatitude: Double = 181.0,
    override var minLongitude: Double = 181.0,
    override var maxLatitude: Double = -181.0,
    override var maxLongitude: Double = -181.0,
    val points: MutableList<Coordinate> = ArrayList(),
    val pocketPoints: MutableList<MutableList<Coordinate>>? = ArrayList()
): CoordinateRegion(),
    Iterable<Coordinate>,
    Parcelable {

    /**
     * The size only sets the list's initial capacity; the polygon still starts empty, with
     * sentinel bounds and an empty pocket list.
     */
    constructor(size: Int) : this(points = ArrayList(size))

    /**
     * With bounds of latitude 10 to 20, the center is 10 + 10 / 2 = 15.
     */
    override val centerLatitude
        get() = minLatitude + latitudeDelta / 2

    override val centerLongitude
        get() = minLongitude + longitudeDelta / 2

    override val latitudeDelta
        get() = maxLatitude - minLatitude

    override val longitudeDelta
        get() = maxLongitude - minLongitude

    /**
     * A new list is built on every read.
     */
    val latLngs: List<LatLng>
        get() = points.map { LatLng(it.latitude, it.longitude) }

    // Ray-casting test: each edge crossed to the left of the point flips the result.
    private fun isPointInRing(polygon: List<Coordinate>, latitude: Double, longitude: Double) : Boolean {
        val size = polygon.size

        var inside = false
        // Starting j at the last vertex means the closing edge, last to first, is tested, so the
        // ring does not need to repeat its first point; an empty ring runs no loop and returns
        // false.
        var j = size - 1
        for (i in 0 until size) {
            val ilat = polygon[i].latitude
            val ilng = polygon[i].longitude
            val jlat = polygon[j].latitude
            val jlng = polygon[j].longitude

            // The half-open test counts a vertex lying exactly on the point's latitude for only
            // one of its two edges, and it means ilat differs from jlat, so the division is never
            // by zero. The second clause finds the edge's longitude at that latitude and requires
            // it to lie west of the point. Example: for the square lat/lng 0..10 and the point
            // (5,5), only the edge at lng 0 qualifies, so there is one flip and the point is
            // inside.
            if (((ilat < latitude && jlat >= latitude) || (jlat < latitude && ilat >= latitude))
                && (ilng + (latitude - ilat) / (jlat - ilat) * (jlng - ilng)) < longitude
            ) {
                inside = !inside
            }

            j = i
        }

        return inside
    }

    /**
     * Add pocket point
     * @param points List of Coordinates
     */
    fun addPocketPoints(points: MutableList<Coordinate>) {
        // Throws if pocketPoints is null, which happens when it was passed as null or read from a
        // parcel whose flag was 0; pocket rings never change the bounds.
        pocketPoints!!.add(points)
    }

    fun addPoint(latitude: Double, longitude: Double) {
        appendPoint(Coordinate(latitude, longitude))
    }

    fun appendPoint(point: Coordinate) {
        points.add(point)

        expandBounds(point)
    }

    fun addPoints(points: List<Coordinate>) {
        this.points.addAll(points)

        // The list is appended first, then the bounds are widened point by point, so they match
        // appendPoint called once per point.
        for (point in points) {
            expandBounds(point)
        }
    }

    /**
     * Each bound only ever moves outward; points removed directly from the list leave the box
     * unchanged.
     */
    fun expandBounds(coordinate: Coordinate) {
        if (coordinate.latitude < minLatitude) {
            minLatitude = coordinate.latitude
        }

        if (coordinate.longitude < minLongitude) {
            minLongitude = coordinate.longitude
        }

        if (coordinate.latitude > maxLatitude) {
            maxLatitude = coordinate.latitude
        }

        if (coordinate.longitude > maxLongitude) {
            maxLongitude = coordinate.longitude
        }
    }

    /**
     * Pockets are ignored here.
     */
    override fun contains(latitude: Double, longitude: Double) : Boolean {
        return isPointInRing(points, latitude, longitude)
    }

    fun getPocketPointList(index: Int): List<Coordinate> = pocketPoints!![index]

    fun getPoint(index: Int) = points[index]

    override fun iterator() = points.iterator()

    fun hasPocketPoints(): Boolean {
        return pocketPoints!!.size > 0
    }

    /**
     * The loop scans every pocket even after a hit; the result is true if any pocket ring contains
     * the point.
     */
    fun isInPocket(latitude: Double, longitude: Double): Boolean {
        var inPocket = false
        for (p in pocketPoints!!) {
            if (isPointInRing(p, latitude, longitude)) {
                inPocket = true
            }
        }

        return inPocket
    }

    fun size(): Int {
        return points.size
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("Points: [")
        for (point in points) {
            sb.append('(')
            sb.append(point.latitude)
            sb.append(',')
            sb.append(point.longitude)
            sb.append(')')
            sb.append(' ')
        }
        sb.append(']')

        return sb.toString()
    }

    override fun describeContents() = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CoordinateRegionPolygon) return false

        // Comparing with compareTo treats NaN as equal to NaN and 0.0 as different from -0.0,
        // which matches Double.hashCode.
        return minLatitude.compareTo(other.minLatitude) == 0
                && minLongitude.compareTo(other.minLongitude) == 0
                && maxLatitude.compareTo(other.maxLatitude) == 0
                && maxLongitude.compareTo(other.maxLongitude) == 0
                && points == other.points
                && pocketPoints == other.pocketPoints
    }

    override fun hashCode() = (((((minLatitude.hashCode() * 31 +
        minLongitude.hashCode()) * 31 +
        maxLatitude.hashCode()) * 31 +
        maxLongitude.hashCode()) * 31 +
        points.hashCode()) * 31 +
        (pocketPoints?.hashCode() ?: 0))

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(minLatitude)
        dest.writeDouble(minLongitude)
        dest.writeDouble(maxLatitude)
        dest.writeDouble(maxLongitude)

        dest.writeInt(points.size)
        for (point in points) {
            point.writeToParcel(dest, 0)
        }

        // The 1/0 flag lets the reader tell a null pocket list apart from an empty one.
        if (pocketPoints != null) {
            dest.writeInt(1)
            dest.writeInt(pocketPoints.size)
            for (pp in pocketPoints) {
                dest.writeInt(pp.size)

                for (point in pp) {
                    point.writeToParcel(dest, 0)
                }
            }
        } else {
            dest.writeInt(0)
        }
    }

    companion object {
        @JvmStatic
        fun isPointInPolygonList(polygonList: List<CoordinateRegionPolygon>, latitude: Double, longitude: Double) : Boolean {
            for (polygon in polygonList) {
                if (polygon.contains(latitude, longitude)) {
                    // The first polygon whose outer ring holds the point decides the result; later
                    // polygons are not checked, even when the point sits in one of this polygon's
                    // pockets.
                    return !polygon.hasPocketPoints() || !polygon.isInPocket(latitude, longitude)
                }
            }

            return false
        }

        @JvmField
        val CREATOR: Parcelable.Creator<CoordinateRegionPolygon> = object : Parcelable.Creator<CoordinateRegionPolygon> {
            override fun createFromParcel(parcel: Parcel) =
                CoordinateRegionPolygon(
                    parcel.readDouble(),
                    parcel.readDouble(),
                    parcel.readDouble(),
                    parcel.readDouble(),
                    parcel.readInt().let { count ->
                        (1..count).mapTo(ArrayList<Coordinate>(count)) {
                            Coordinate.CREATOR.createFromParcel(parcel)
                        }
                    },
                    if (parcel.readInt() != 0) {
                        parcel.readInt().let { count ->
                            (1..count).mapTo(ArrayList<MutableList<Coordinate>>(count)) {
                                parcel.readInt().let { innerCount ->
                                    (1..innerCount).mapTo(ArrayList<Coordinate>(innerCount)) {
                                        Coordinate.CREATOR.createFromParcel(parcel)
                                    }
                                }
                            }
                        }
                    } else {
                        null
                    }
                )

            override fun newArray(size: Int) = arrayOfNulls<CoordinateRegionPolygon>(size)
        }
    }
}
