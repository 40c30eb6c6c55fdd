package com.aldevex.activities

import com.aldevex.search.ListingSummary

/**
 * Map of listing summaries that drops its eldest entry once it holds more than 1000.
 */
class MapActivityLoadRecentlyViewedMarkersMapClosure(private val initialCapacity: Int, private val loadFactor: Float,
                                                     capacity: Int, factor: Float,
                                                     accessOrder: Boolean)
    : LinkedHashMap<String, ListingSummary>(capacity, factor, accessOrder) {

    /**
     * This runs after every insert, and returning true evicts the eldest entry. The map never
     * holds more than 1000 entries. With accessOrder, the least recently accessed entry goes
     * first.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ListingSummary>?): Boolean {
        return size > 1000
    }
}
