/*
 * Base type for map regions that expose center, span, bounds and a containment test. The companion
 * lazily builds one `SerializersModule` that registers three subclasses. A value typed as
 * `CoordinateRegion` can then be encoded and decoded polymorphically. A subclass missing from this
 * module cannot be serialized through the base type; kotlinx raises an error for it.
 */
package com.aldevex.search

import android.os.Parcelable
import kotlinx.serialization.Serializable
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

@Serializable
abstract class CoordinateRegion : Parcelable {
    abstract val centerLatitude: Double
    abstract val centerLongitude: Double

    abstract val latitudeDelta: Double
    abstract val longitudeDelta: Double

    abstract val minLatitude: Double
    abstract val maxLatitude: Double

    abstract val minLongitude: Double
    abstract val maxLongitude: Double

    abstract fun contains(latitude: Double, longitude: Double): Boolean

    companion object Companion {
        /**
         * use getSerialModule to return singleton
         */
        private val serialModule: Lazy<SerializersModule> =
            lazy {
                SerializersModule {
                    // Each concrete region type must be listed here for polymorphic encoding and
                    // decoding to accept it.
                    polymorphic(CoordinateRegion::class) {
                        subclass(CoordinateRegionCenterSpan::class, CoordinateRegionCenterSpan.serializer())
                        subclass(CoordinateRegionMinMax::class, CoordinateRegionMinMax.serializer())
                        subclass(CoordinateRegionPolygon::class, CoordinateRegionPolygon.serializer())
                    }
                }
            }

        fun getSerialModule(): SerializersModule {
            return serialModule.value
        }
    }
}
