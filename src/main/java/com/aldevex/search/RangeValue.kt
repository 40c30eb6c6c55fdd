/*
 * Holds an optional lower and upper option of a range field and reads their values as numbers,
 * text and labels. An open end makes the numeric getters return an Int extreme, so it never limits
 * a comparison. matches and the two text forms instead test whether each item is present.
 */
package com.aldevex.search

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

/**
 * A min/max choice of a range field (price, beds, square feet ...): the chosen options of the field's
 * option list. A missing end is open: its int value is Int.MIN_VALUE / Int.MAX_VALUE.
 */
@Serializable
data class RangeValue @JvmOverloads constructor(
    val minItem: OptionItem? = null,
    val maxItem: OptionItem? = null
) : Parcelable {

    /**
     * A value of "3.9" gives 3, since toInt truncates. A value that is not numeric reads like an
     * open end.
     */
    val min: Int
        get() = minItem?.value?.trim()?.toDoubleOrNull()?.toInt() ?: Int.MIN_VALUE

    val max: Int
        get() = maxItem?.value?.trim()?.toDoubleOrNull()?.toInt() ?: Int.MAX_VALUE

    val minDecimal: Double
        get() = minItem?.value?.trim()?.toDoubleOrNull() ?: Int.MIN_VALUE.toDouble()

    val maxDecimal: Double
        get() = maxItem?.value?.trim()?.toDoubleOrNull() ?: Int.MAX_VALUE.toDouble()

    val minString: String?
        get() = minItem?.value

    val maxString: String?
        get() = maxItem?.value

    val minLabel: String?
        get() = minItem?.label

    val maxLabel: String?
        get() = maxItem?.label

    /** Short form for descriptions: "3+", "3-5", "5-"; null when both ends are open. */
    val displayValue: String?
        get() = when {
            isEmpty() -> null
            maxItem == null -> "$minString+"
            minItem == null -> "$maxString-"
            // Equal ends show once: min "3" and max "3" give "3" instead of "3-3".
            minString == maxString -> minString
            else -> "$minString-$maxString"
        }

    fun isEmpty(): Boolean {
        return minItem == null && maxItem == null
    }

    fun matches(value: Double): Boolean {
        // Both ends are inclusive: with 3 and 5, the values 3.0 and 5.0 match and 5.5 does not.
        return (minItem == null || value >= minDecimal) && (maxItem == null || value <= maxDecimal)
    }

    override fun toString(): String {
        return when {
            isEmpty() -> "Any"
            maxItem == null -> "At least $minLabel"
            minItem == null -> "Less than $maxLabel"
            minString == maxString -> minLabel ?: ""
            else -> "$minLabel - $maxLabel"
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // createFromParcel reads min and then max, so this order must stay.
        dest.writeParcelable(minItem, flags)
        dest.writeParcelable(maxItem, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RangeValue> = object : Parcelable.Creator<RangeValue> {
            override fun createFromParcel(parcel: Parcel): RangeValue {
                // readParcelable needs a class loader that can find OptionItem's CREATOR.
                val loader = OptionItem::class.java.classLoader
                return RangeValue(parcel.readParcelable(loader), parcel.readParcelable(loader))
            }

            override fun newArray(size: Int): Array<RangeValue?> {
                return arrayOfNulls(size)
            }
        }
    }
}
