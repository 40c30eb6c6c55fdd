package com.aldevex.apis

import android.text.Html
import com.aldevex.search.HomeOptions
import com.aldevex.util.toJsonString
import com.aldevex.util.toMapFromJson
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * A search suggestion of the search bar (a listing, a place to center at, an area boundary, an
 * "all with" filter ...), as the suggestion service returns it, and the search item a criteria
 * was built from.
 */
@Serializable
data class MraSearchItem(
    var type: HomeOptions.SearchItem? = null,
    var status: String? = null,
    var displayString: String? = null,
    var query: String? = null,
    var listingUrl: String? = null,
    var mlsNumber: String? = null,
    var url: String? = null,
    var mlsId: Int = 0,
    var isNeighborhood: Boolean = false,
    var isSchoolDistrict: Boolean = false,
    var isHiddenListings: Boolean = false,
    var drawableId: Int = 0,
    var dismissItem: Boolean = false,
    var latitude: Double = 0.0,
    var longitude: Double = 0.0,
    @Serializable(with = MetadataSerializer::class)
    var metadata: Map<String, Any?> = emptyMap()
) {

    /** A search item of the given JSON type name ("LISTING", "BOUNDED_SEARCH" ...). */
    constructor(searchType: String) : this(type = HomeOptions.SearchItem.fromString(searchType))

    /** The display string without the highlighting markup the suggestion service adds. */
    val displayStringNoHtml: String
        get() = displayString?.let { Html.fromHtml(it, Html.FROM_HTML_MODE_LEGACY).toString().trim() } ?: ""

    /** The text a filter search looks for. */
    val searchText: String
        get() = query?.takeIf { it.isNotEmpty() } ?: displayStringNoHtml

    /** The title of a search made with this item. */
    val searchTitle: String?
        get() = displayStringNoHtml.takeIf { it.isNotEmpty() }
            ?: query?.takeIf { it.isNotEmpty() }
            ?: mlsNumber

    /**
     * The plain display text, never null; empty when displayString is null.
     */
    override fun toString(): String {
        return displayStringNoHtml
    }

    companion object {
        @JvmStatic
        fun mraSearchItemFromType(type: HomeOptions.SearchItem): MraSearchItem {
            // Every other field keeps its default.
            return MraSearchItem(type = type)
        }
    }
}

/** Stores the free-form metadata of a search item as its JSON text. */
internal object MetadataSerializer : KSerializer<Map<String, Any?>> {
    /**
     * A string kind: the map is written as one JSON text field, not as a nested object.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("com.aldevex.apis.MraSearchItem.metadata", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Map<String, Any?>) {
        // Values typed Any? have no serializer of their own, so the whole map is stored as JSON
        // text.
        encoder.encodeString(value.toJsonString())
    }

    override fun deserialize(decoder: Decoder): Map<String, Any?> {
        // The reverse of serialize; the field must hold the JSON text of an object.
        return decoder.decodeString().toMapFromJson()
    }
}
