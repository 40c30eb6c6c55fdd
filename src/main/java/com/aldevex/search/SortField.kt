package com.aldevex.search

import kotlinx.serialization.Serializable

/**
 * A listing sort: a property field name ("Price", "SqrFootage", "ListingDate" ...) and its order.
 */
@Serializable
data class SortField(val fieldName: String, val sortOrder: SortOrder) {

    /**
     * The option constructor maps only "descending" (any case) to DESCENDING. Any other value,
     * null too, sorts ascending.
     */
    enum class SortOrder {
        ASCENDING,
        DESCENDING
    }

    /** A sort option of the brand's sort list: its name is the field, its value the order ("ascending", "descending"). */
    constructor(item: OptionItem) : this(
        item.name ?: "",
        if ("descending".equals(item.value, true)) SortOrder.DESCENDING else SortOrder.ASCENDING
    )

    companion object {
        /** The sort the server applies when none is given: price, highest first. */
        @JvmStatic
        fun getDefault(): SortField {
            // The field name comes from PropertyField so that it equals the names ListSorter
            // compares.
            return SortField(PropertyField.PRICE.getName(), SortOrder.DESCENDING)
        }
    }
}
