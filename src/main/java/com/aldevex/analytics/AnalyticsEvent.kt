/*
 * Builds named analytics events that carry Segment Properties for tracking calls. The private
 * constructor means every instance comes from a companion factory. Each factory fills a fresh
 * Properties object from one kind of input: search filter criteria, a listing, a single pair, a
 * string map, or brand configuration flags. Only create leaves properties null. Every other
 * factory attaches a Properties object, even when it ends up empty.
 */
package com.aldevex.analytics

import com.aldevex.FilterCriteria
import com.aldevex.config.BrandConfig
import com.aldevex.search.HomeAnnotation
import com.aldevex.search.OptionItem
import com.aldevex.search.PropertyField
import com.segment.analytics.Properties

class AnalyticsEvent private constructor(val eventName: String, val properties: Properties?) {
    companion object {
        /**
         * Keeps only the non-null item values, in order. For example, items with values "a", null
         * and "b" give ["a", "b"].
         */
        private fun optionValues(items: List<OptionItem>): Array<String> {
            val values: MutableList<String> = ArrayList()
            for (item in items) {
                val value = item.value
                if (value != null) {
                    values.add(value)
                }
            }

            return values.toTypedArray()
        }

        @JvmStatic
        fun create(eventName: String): AnalyticsEvent = AnalyticsEvent(eventName, null)

        /**
         * A range bound equal to Int.MIN_VALUE or Int.MAX_VALUE is treated as open and left out.
         * So a bedroom range of 2..Int.MAX_VALUE yields only beds_min=2. A null criteria skips all
         * filter keys.
         */
        @JvmStatic
        fun fromFilters(eventName: String, criteria: FilterCriteria?, extraKey: String?, extraVal: String?): AnalyticsEvent {
            val properties = Properties()

            criteria?.run {
                getRangeValue(PropertyField.BATHROOMS)?.let {
                    if (it.min != Int.MIN_VALUE) {
                        properties.putValue("baths_min", it.min)
                    }
                    if (it.max != Int.MAX_VALUE) {
                        properties.putValue("baths_max", it.max)
                    }
                }
                getRangeValue(PropertyField.BEDROOMS)?.let {
                    if (it.min != Int.MIN_VALUE) {
                        properties.putValue("beds_min", it.min)
                    }
                    if (it.max != Int.MAX_VALUE) {
                        properties.putValue("beds_max", it.max)
                    }
                }
                getRangeValue(PropertyField.PRICE)?.let {
                    if (it.min != Int.MIN_VALUE) {
                        properties.putValue("price_min", it.min)
                    }
                    if (it.max != Int.MAX_VALUE) {
                        properties.putValue("price_max", it.max)
                    }
                }
                // An option list that is present but empty still puts an empty array under the
                // key.
                getOptionItems(PropertyField.PROPERTY_STATUS)?.let {
                    properties.putValue("status", optionValues(it))
                }
                getOptionItems(PropertyField.PROPERTY_TYPE)?.let {
                    properties.putValue("property_type", optionValues(it))
                }
            }

            // The extra pair is written only when both key and value are non-null. It goes in
            // after the filter keys, so an extraKey such as "price_min" replaces the value already
            // stored there.
            if (extraKey != null && extraVal != null) {
                properties.putValue(extraKey, extraVal)
            }

            return AnalyticsEvent(eventName, properties)
        }

        @JvmStatic
        fun fromListing(eventName: String, listing: HomeAnnotation?, extraKey: String?, extraVal: String?): AnalyticsEvent {
            val properties = Properties()

            // A null listing leaves only the optional extra pair in the properties.
            listing?.run {
                properties.putValue("listing_mls_id", mlsId)
                properties.putValue("listing_number", mls)
                properties.putValue("listing_price", price)
                properties.putValue("listing_status", propertyStatus)
                properties.putValue("listing_property_type", propertyType)
            }

            if (extraKey != null && extraVal != null) {
                properties.putValue(extraKey, extraVal)
            }

            return AnalyticsEvent(eventName, properties)
        }

        @JvmStatic
        fun withProperty(eventName: String, property: String, value: String): AnalyticsEvent {
            val properties = Properties()
            properties.putValue(property, value)
            return AnalyticsEvent(eventName, properties)
        }

        @JvmStatic
        fun withProperties(eventName: String, properties: Map<String, String>): AnalyticsEvent {
            val props = Properties()

            properties.forEach {
                props.put(it.key, it.value)
            }

            return AnalyticsEvent(eventName, props)
        }

        /**
         * The key and value are optional from Java through the generated overloads.
         */
        @JvmStatic
        @JvmOverloads
        fun withMlsFlag(eventName: String, extraKey: String? = null, extraVal: Boolean = false): AnalyticsEvent {
            val properties = Properties()
            val config = BrandConfig.getInstance()

            // The Paragon flag takes precedence over Matrix. "matrix" is used only when Paragon is
            // off and the Matrix API root is non-empty. If neither holds, mls_type is absent.
            if (config.getBoolean("mraParagonApiEnabled")) {
                properties.putValue("mls_type", "paragon")
            } else if (!config.getString("mraMatrixApiRoot").isNullOrEmpty()) {
                properties.putValue("mls_type", "matrix")
            }

            // Because extraVal defaults to false, passing only a key records that key as false.
            if (extraKey != null) {
                properties.putValue(extraKey, extraVal)
            }

            return AnalyticsEvent(eventName, properties)
        }
    }
}
