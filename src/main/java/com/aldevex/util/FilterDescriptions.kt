/*
 * Builds a short, human-readable summary of a FilterCriteria from its property types, search area,
 * price range, bedrooms and bathrooms. Each private helper returns null when its part has nothing
 * to say. derivedDescription collects the non-null parts in a fixed order, joins them with commas,
 * and returns null if the result is blank.
 */
@file:JvmName("FilterDescriptions")

package com.aldevex.util

import android.content.Context
import com.aldevex.FilterCriteria
import com.aldevex.R
import com.aldevex.search.HomeOptions
import com.aldevex.search.PropertyField
import dev.jaldalix.ktx.capitalizeWords
import dev.jaldalix.ktx.trimTo
import java.text.NumberFormat
import java.util.Locale

/**
 * Lists the option values chosen for one property, joined with the localized "or" word, but only
 * when they differ as a set from those in reference.
 */
private fun describeSelectedOptions(
    current: FilterCriteria,
    context: Context,
    property: PropertyField,
    reference: FilterCriteria = FilterCriteria(),
    capFirstLetter: Boolean = false
): String? {
    // A missing list in reference counts as an empty set, so any non-null selection that is not
    // empty counts as a change.
    val initial = reference.getOptionItems(property)?.map { it.value }?.toSet() ?: setOf()
    val current = current.getOptionItems(property)?.map { it.value }?.toSet()

    // Equal sets give null, so an unchanged default yields no text; capitalizing words can merge
    // values that differ only in case.
    val changed = (if (current == initial) null else current)?.let { selected ->
        (if (capFirstLetter) selected.map { it?.capitalizeWords() } else selected).toSet() // use formatted values in description
    }

    val changedAmd = changed?.let {
        val or = context.getString(R.string.saved_search_name_or)
        // Three or more values give "a, b, or c"; one or two give "a" or "a or b".
        if (it.size > 2) {
            "${it.take(it.size - 1).joinToString(", ")}, ${or} ${it.last()}"
        } else {
            "${it.joinToString(" ${or} ")}"
        }
    }
    // Blank text, such as from an empty selection, gives null; so does any text containing
    // ".any.".
    return changedAmd?.takeIf { it.isNotBlank() && !it.contains(".any.") }
}

/**
 * Formats the price range in thousands using the default locale's currency format with no fraction
 * digits.
 */
private fun describePrice(current: FilterCriteria, context: Context): String? =
    current.getRangeValue(PropertyField.PRICE)?.takeUnless { it.isEmpty() }?.let {
        val numberFormatter = NumberFormat.getCurrencyInstance(Locale.getDefault()).apply {
            isParseIntegerOnly = true
            isGroupingUsed = true
            maximumFractionDigits = 0
        }
        val k = context.getString(R.string.FilterDescThousandSep)
        // For example, min 250000 and max 500000 format 250 and 500, each followed by the
        // FilterDescThousandSep string.
        val minStr = numberFormatter.format(it.min / 1000) + k
        val maxStr = numberFormatter.format(it.max / 1000) + k

        when {
            // An open end is Int.MIN_VALUE or Int.MAX_VALUE: only max gives maxStr plus "-", only
            // min gives minStr plus "+", neither gives null.
            it.min == Int.MIN_VALUE || it.max == Int.MAX_VALUE -> when {
                it.max != Int.MAX_VALUE -> maxStr + "-"
                it.min != Int.MIN_VALUE -> minStr + "+"
                else -> null
            }
            else -> minStr + "-" + maxStr
        }
    }

private fun describeBedrooms(current: FilterCriteria, context: Context): String? =
    current.getRangeValue(PropertyField.BEDROOMS)?.displayValue?.let {
        context.getString(R.string.FilterDescBeds, it)
    }

private fun describeBathrooms(current: FilterCriteria, context: Context): String? =
    current.getRangeValue(PropertyField.BATHROOMS)?.displayValue?.let {
        context.getString(R.string.FilterDescBaths, it)
    }

/**
 * Only bounded-search and server-area items with a non-blank title name an area.
 */
private fun describeSearchArea(current: FilterCriteria): String? =
    current.searchItem?.let {
        when (it.type) {
            HomeOptions.SearchItem.BOUNDED_SEARCH, HomeOptions.SearchItem.SERVER_AREA -> (it.searchTitle?.takeIf { it.isNotBlank() })
            else -> null
        }
    }

fun FilterCriteria.derivedDescription(context: Context): String? {
    val descParts = ArrayList<String>()

    val propertyTypes = describeSelectedOptions(
        this, context, PropertyField.PROPERTY_TYPE,
        reference = FilterCriteria(),
        capFirstLetter = true
    )
    val locationDescription = describeSearchArea(this)
    // When both are present they go into one combined localized phrase; otherwise each is added
    // alone.
    if (propertyTypes != null && locationDescription != null) {
        descParts.add(context.getString(R.string.FilterDescTypeForSearchArea, propertyTypes, locationDescription))
    } else {
        if (propertyTypes != null) descParts.add(propertyTypes)
        if (locationDescription != null) descParts.add(context.getString(R.string.FilterDescForSearchArea, locationDescription))
    }

    describePrice(this, context)?.let { descParts.add(it) }
    describeBedrooms(this, context)?.let { descParts.add(it) }
    describeBathrooms(this, context)?.let { descParts.add(it) }

    // Blank parts are dropped before joining, and the joined text passes through trimTo(255).
    return descParts
        .filter { !it.isNullOrBlank() }
        .joinToString(", ")
        .trimTo(255)
        .takeIf { it.isNotBlank() }
}
