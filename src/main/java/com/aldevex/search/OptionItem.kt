package com.aldevex.search

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One choice of an option list (property status, property type, price step, sort option ...).
 *
 * name   - the option's id, e.g. the canonical status name ("Active") an MLS status code maps to
 * value  - the value sent to the server and matched against listings
 * number - the option's number: its bit index in the offline database codes, its property type id
 * label  - the text shown for it (the name when no label is given)
 * group  - the group the option is matched in (empty: no group)
 */
@Serializable
data class OptionItem @JvmOverloads constructor(
    val name: String?,
    val value: String?,
    val number: Int = -1,
    @SerialName("label") private val labelText: String? = null,
    val isHidden: Boolean = false,
    val group: String = "",
    val matchType: MatchType = MatchType.ANY,
    val type: String? = null,
    val subtitle: String? = null
) : Parcelable {

    /**
     * ALL and ANY are set only from a "matchType" attribute, compared ignoring case; any other
     * value, or none, gives ANY.
     */
    enum class MatchType {
        ALL,
        ANY
    }

    /** Default selection of its option list; not part of the option's identity. */
    var isFlagged: Boolean = false

    /** The form option lists build items with: hidden is a flag string ("true", "1", "yes"). */
    constructor(name: String?, value: String?, number: Int, label: String?, hidden: String?) :
        this(name, value, number, label, isSet(hidden))

    /**
     * An option of a brand option list, from its attributes: name (the value when missing), value, number,
     * label, hidden, group, matchType ("all" or "any"), type, subtitle, flagged.
     */
    constructor(attributes: Bundle) : this(
        attributes.getString("name") ?: attributes.getString("value"),
        attributes.getString("value"),
        attributes.getString("number")?.trim()?.toIntOrNull() ?: -1,
        attributes.getString("label"),
        isSet(attributes.getString("hidden")),
        attributes.getString("group") ?: "",
        if ("all".equals(attributes.getString("matchType"), true)) MatchType.ALL else MatchType.ANY,
        attributes.getString("type"),
        attributes.getString("subtitle")
    ) {
        // flagged is read here because it is no constructor property; every other constructor
        // leaves it false.
        isFlagged = isSet(attributes.getString("flagged"))
    }

    /**
     * Falls back to the name only when no label text was given, so an empty label stays empty.
     */
    val label: String?
        get() = labelText ?: name

    /** The value as a whole number (price, days, year ...), or the option's number when the value is not numeric. */
    val numericValue: Int
        get() = value?.trim()?.toDoubleOrNull()?.toInt() ?: number

    /**
     * Never null: an option with neither label nor name shows as "".
     */
    override fun toString(): String {
        return label ?: ""
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The field order here must match createFromParcel exactly. labelText is written instead of
     * label, so an item without a label still has none after the round trip.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(value)
        dest.writeInt(number)
        dest.writeString(labelText)
        dest.writeInt(if (isHidden) 1 else 0)
        dest.writeString(group)
        // Written by enum name so createFromParcel can read it back with valueOf.
        dest.writeString(matchType.name)
        dest.writeString(type)
        dest.writeString(subtitle)
        // isFlagged goes last because it is set after construction when read back.
        dest.writeInt(if (isFlagged) 1 else 0)
    }

    companion object {
        /**
         * Null is false. "true" and "yes" match in any case, but "1" matches only exactly: "TRUE"
         * is set, "on" is not.
         */
        private fun isSet(flag: String?): Boolean {
            return flag.equals("true", true) || flag == "1" || flag.equals("yes", true)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<OptionItem> = object : Parcelable.Creator<OptionItem> {
            override fun createFromParcel(parcel: Parcel): OptionItem {
                // Reads the fields in writeToParcel's order. A null group comes back as "" and a
                // missing match type as ANY.
                val item = OptionItem(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readInt(),
                    parcel.readString(),
                    parcel.readInt() != 0,
                    parcel.readString() ?: "",
                    MatchType.valueOf(parcel.readString() ?: MatchType.ANY.name),
                    parcel.readString(),
                    parcel.readString()
                )
                // Set after the constructor, as in the Bundle constructor.
                item.isFlagged = parcel.readInt() != 0
                return item
            }

            override fun newArray(size: Int): Array<OptionItem?> {
                return arrayOfNulls(size)
            }
        }
    }
}
