/*
 * Keeps every part of a listing search as mutable state: location and boundary settings, named
 * listings, paging and sort, and brand search-field values held in four maps keyed by field name,
 * one map per field type. Values go in and come out through typed setters and getters, several of
 * which hand back the criteria's own lists or key sets rather than copies. The brand configuration
 * is read for the VOW rules and for the default field values that resetToDefaults applies after
 * clearing everything. The whole object travels as JSON: toJson and fromJson use two lazily built
 * Json instances, copy is a JSON round trip, and the Parcel form is that same JSON string.
 * compareCriteria grades how far two criteria differ.
 */
package com.aldevex

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.aldevex.apis.MraSearchItem
import com.aldevex.config.BrandConfig
import com.aldevex.search.Coordinate
import com.aldevex.search.CoordinateRegion
import com.aldevex.search.CoordinateRegionPolygon
import com.aldevex.search.HomeOptions
import com.aldevex.search.OptionItem
import com.aldevex.search.OptionList
import com.aldevex.search.PropertyField
import com.aldevex.search.RangeValue
import com.aldevex.search.SearchFieldType
import com.aldevex.search.SortField
import java.util.Date
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The filter of a listing search: where to search (map region, GPS, city or zip, address, boundary or
 * drawn polygons, a search suggestion), which listings (MLS numbers, listing ids, an agent's listings,
 * favorites, hidden listings), the values of the brand's search fields (checkboxes, dates, ranges and
 * option lists, keyed by field name), the sort and the paging.
 */
@Serializable
class FilterCriteria : Parcelable {

    /**
     * These initial values must match the assignments in resetToDefaults, which restores each
     * property by hand, so a new property needs a line there too.
     */
    var searchType: HomeOptions.SearchType = HomeOptions.SearchType.GPS
    var isMapSearchMode: Boolean = true
    var isBoundedSearch: Boolean = false

    var locationSearchAddress: String? = null
    var locationSearchCityOrZipCode: String? = null
    /**
     * searchRegion and mapCenter are checked only in the "same area" part of compareCriteria, so
     * moving the map alone gives result 1, not 2.
     */
    var searchRegion: CoordinateRegion? = null
    var mapCenter: Coordinate? = null
    var geoJsonData: String? = null
    /**
     * compareCriteria never looks at this list; it checks only geoJsonData and isBoundedSearch,
     * and clearPolygonsIfNeeded drops the list once neither of those is set.
     */
    private val mapPolygons: MutableList<CoordinateRegionPolygon> = ArrayList()

    /**
     * hasMlsFilter is true when either the single number or the list is present; mlsId plays no
     * part in it.
     */
    var mlsNumber: String? = null
    val mlsNumbers: MutableList<String> = ArrayList()
    var mlsId: Int = 0
    /**
     * This list is reachable only through getPropertyUids, which returns the list itself, so
     * callers add ids by changing it in place.
     */
    private val propertyUids: MutableList<String> = ArrayList()
    var agent: String? = null
    var savedSearchId: String? = null
    var searchItem: MraSearchItem? = null
    var isFromSavedSearch: Boolean = false
    var isHomeSpotterSavedSearch: Boolean = false

    /**
     * compareCriteria treats a change in these paging values like a map move (result 1), so moving
     * to a new page keeps the same filter.
     */
    var searchResultsSize: Int = 0
    var maxSearchResultsCap: Int = 0
    var resultsStartIndex: Int = 0
    /**
     * Order matters here, because compareCriteria compares the lists element by element. The same
     * sort fields added in a different order give result 2.
     */
    private val sortFields: MutableList<SortField> = ArrayList()

    /**
     * The title, the category, isHideButtonBar and the two saved-search flags are left out of
     * compareCriteria, so criteria that differ only in these compare as 0.
     */
    var searchTitle: String? = null
    var searchCategory: String? = null
    var isHideButtonBar: Boolean = false

    /**
     * A key stored with false is not the same as a missing key: hasBooleanField sees it,
     * isBooleanSet does not, and compareCriteria counts the difference. LinkedHashMap returns the
     * name sets in the order fields were first set.
     */
    private val booleanFields: MutableMap<String, Boolean> = LinkedHashMap()
    private val dateFields: MutableMap<String, Long> = LinkedHashMap()
    private val rangeFields: MutableMap<String, RangeValue> = LinkedHashMap()
    private val optionFields: MutableMap<String, ArrayList<OptionItem>> = LinkedHashMap()

    // ====================================================================
    // Location
    // ====================================================================

    fun setMapCenter(latitude: Double, longitude: Double) {
        mapCenter = Coordinate(latitude, longitude)
    }

    fun getMapPolygonRegions(): List<CoordinateRegionPolygon> {
        // Returns the backing list, not a copy, so later adds and clears show up for any caller
        // still holding it.
        return mapPolygons
    }

    fun hasMapPolygons(): Boolean {
        return mapPolygons.isNotEmpty()
    }

    fun addMapPolygons(polygons: List<CoordinateRegionPolygon>?) {
        // Appends to the polygons already held, so the same polygon added twice is kept twice. A
        // null list is ignored.
        if (polygons != null) {
            mapPolygons.addAll(polygons)
        }
    }

    /** Drops polygons that no boundary or drawn-area search uses any more. */
    fun clearPolygonsIfNeeded() {
        // TextUtils.isEmpty treats null and "" the same way, so the polygons are dropped only when
        // the search is unbounded and geoJsonData is null or empty.
        if (!isBoundedSearch && TextUtils.isEmpty(geoJsonData)) {
            mapPolygons.clear()
        }
    }

    // ====================================================================
    // Listings
    // ====================================================================

    fun getPropertyUids(): MutableList<String> {
        return propertyUids
    }

    fun hasMlsFilter(): Boolean {
        // An empty mlsNumber string counts as absent, the same as null.
        return !TextUtils.isEmpty(mlsNumber) || mlsNumbers.isNotEmpty()
    }

    /**
     * Each flag below reads the boolean field named by its PropertyField. A flag is false both
     * when the field was set to false and when it was never set.
     */
    val isFavorite: Boolean
        get() = isPropertyFlagSet(PropertyField.FAVORITE)

    val isHiddenListing: Boolean
        get() = isPropertyFlagSet(PropertyField.HIDDEN_LISTING)

    val isFeatured: Boolean
        get() = isPropertyFlagSet(PropertyField.FEATURED)

    val isOpenHouse: Boolean
        get() = isPropertyFlagSet(PropertyField.OPEN_HOUSE)

    /**
     * Only the first selected OPEN_HOUSE_TYPE option is used; when no option is selected,
     * fromString receives null.
     */
    val openHouseType: HomeOptions.OpenHouseType
        get() = HomeOptions.OpenHouseType.fromString(getOptionItem(PropertyField.OPEN_HOUSE_TYPE)?.value)

    /** True when nothing narrows the search: no listings named, no search item and no field values. */
    val isEmptyCriteria: Boolean
        get() = !hasMlsFilter() && propertyUids.isEmpty() && TextUtils.isEmpty(agent) && searchItem == null &&
            mapPolygons.isEmpty() && booleanFields.values.none { it } && dateFields.isEmpty() &&
            rangeFields.isEmpty() && optionFields.values.all { it.isEmpty() }

    // ====================================================================
    // Sort
    // ====================================================================

    fun getSortFieldCount(): Int {
        return sortFields.size
    }

    fun getSortField(index: Int): SortField {
        // index must lie between 0 and getSortFieldCount() - 1; any other value throws
        // IndexOutOfBoundsException.
        return sortFields[index]
    }

    fun addSortField(fieldName: String, sortOrder: SortField.SortOrder) {
        // Appends without checking whether the same field name is already in the list.
        sortFields.add(SortField(fieldName, sortOrder))
    }

    fun clearSortFields() {
        sortFields.clear()
    }

    // ====================================================================
    // Search field values
    // ====================================================================

    fun isBooleanSet(fieldName: String?): Boolean {
        // Comparing with true turns a missing key (null) into false. A null fieldName can never
        // match, since setBooleanField only takes non-null names.
        return booleanFields[fieldName] == true
    }

    fun setBooleanField(fieldName: String, value: Boolean) {
        booleanFields[fieldName] = value
    }

    fun hasBooleanField(fieldName: String?): Boolean {
        return booleanFields.containsKey(fieldName)
    }

    fun hasBooleanFieldFor(field: PropertyField): Boolean {
        return hasBooleanField(field.getName())
    }

    fun getBooleanFieldNames(): Set<String> {
        // Returns a live view of the map's keys: it reflects later changes, and removing a name
        // from it removes that field.
        return booleanFields.keys
    }

    fun isPropertyFlagSet(field: PropertyField): Boolean {
        return isBooleanSet(field.getName())
    }

    fun setPropertyFlag(field: PropertyField, value: Boolean) {
        setBooleanField(field.getName(), value)
    }

    fun getDate(fieldName: String?): Date? {
        // Builds a new Date from the stored milliseconds on every call, so changing the returned
        // Date leaves the criteria unchanged.
        return dateFields[fieldName]?.let { Date(it) }
    }

    /** Sets a date field; a null date clears it. */
    fun setDateField(fieldName: String, date: Date?) {
        if (date == null) {
            dateFields.remove(fieldName)
        } else {
            // Only the millisecond value is stored, not the caller's Date object.
            dateFields[fieldName] = date.time
        }
    }

    fun hasDateField(fieldName: String?): Boolean {
        return dateFields.containsKey(fieldName)
    }

    fun getDateFieldNames(): Set<String> {
        return dateFields.keys
    }

    /** The date of a field in milliseconds, -1 when not set. */
    fun getDateMillis(field: PropertyField): Long {
        // A date stored as exactly -1 ms reads the same as no date at all; use hasDateField to
        // tell the two apart.
        return dateFields[field.getName()] ?: -1L
    }

    fun getRangeValue(field: PropertyField): RangeValue? {
        return getRangeValue(field.getName())
    }

    fun getRangeValue(fieldName: String?): RangeValue? {
        return rangeFields[fieldName]
    }

    /** Sets a range field; a null or empty range clears it. */
    fun setRangeValue(fieldName: String?, range: RangeValue?) {
        // A null name is ignored silently and nothing changes.
        if (fieldName == null) {
            return
        }
        if (range == null || range.isEmpty()) {
            rangeFields.remove(fieldName)
        } else {
            // The map keeps the caller's RangeValue object itself, not a copy.
            rangeFields[fieldName] = range
        }
    }

    fun hasRangeField(fieldName: String?): Boolean {
        return rangeFields.containsKey(fieldName)
    }

    fun getRangeFieldNames(): Set<String> {
        return rangeFields.keys
    }

    fun getOptionItem(field: PropertyField): OptionItem? {
        // Returns null when the field is unset, and also when its list is empty.
        return getOptionItems(field)?.firstOrNull()
    }

    fun getOptionItems(field: PropertyField): ArrayList<OptionItem>? {
        return getOptionItems(field.getName())
    }

    /** The selected options of a field (the criteria's own list), null when the field is not set. */
    fun getOptionItems(fieldName: String?): ArrayList<OptionItem>? {
        // Callers that change this list change the criteria directly; applyVowRestrictions removes
        // statuses this way.
        return optionFields[fieldName]
    }

    fun setOptionItems(field: PropertyField, items: List<OptionItem>?) {
        setOptionItems(field.getName(), items)
    }

    /** Sets the selected options of a field; null clears the field. */
    fun setOptionItems(fieldName: String?, items: List<OptionItem>?) {
        if (fieldName == null) {
            return
        }
        if (items == null) {
            optionFields.remove(fieldName)
        } else {
            // The list is copied but its items are not, so later changes to the caller's list
            // don't show here. An empty list still counts as a set field: hasOptionField returns
            // true for it, while getExtraOptionFields skips it.
            optionFields[fieldName] = ArrayList(items)
        }
    }

    fun hasOptionField(fieldName: String?): Boolean {
        return optionFields.containsKey(fieldName)
    }

    fun getOptionFieldNames(): Set<String> {
        return optionFields.keys
    }

    /** Restricts the property status field to the brand's status options of the given status. */
    fun setPropertyStatus(status: HomeOptions.PropertyStatus) {
        // getOptions may return null, and findAllByName may find nothing. In both cases the
        // current status selection is kept as it was, not cleared.
        val statusOptions = HomeOptions.getOptions(PropertyField.PROPERTY_STATUS.getName())
        val items = statusOptions?.findAllByName(status.getName())
        if (items != null && items.isNotEmpty()) {
            setOptionItems(PropertyField.PROPERTY_STATUS, items)
        }
    }

    fun clearField(fieldName: String?, fieldType: SearchFieldType) {
        // Removes the field according to its type. If the field is unset, or the type is outside
        // these four groups, nothing changes.
        when (fieldType) {
            SearchFieldType.CHECKBOX -> booleanFields.remove(fieldName)
            SearchFieldType.DATE -> dateFields.remove(fieldName)
            SearchFieldType.MIN_RANGE, SearchFieldType.MAX_RANGE, SearchFieldType.MIN_MAX_RANGE -> rangeFields.remove(fieldName)
            SearchFieldType.OPTION_LIST -> optionFields.remove(fieldName)
            else -> {
            }
        }
    }

    // The brand's own search fields ("extra" fields, not standard property fields) that listings carry
    // (a listingJsonName) and that have a value to match

    fun getExtraBooleanFields(): Set<String> {
        // Only fields set to true are counted.
        return booleanFields.filter { it.value && isListingExtraField(it.key) }.keys
    }

    fun getExtraDateFields(): Set<String> {
        // Only dates after the epoch (milliseconds > 0) are counted.
        return dateFields.filter { it.value > 0 && isListingExtraField(it.key) }.keys
    }

    fun getExtraRangeFields(): Set<String> {
        return rangeFields.filter { !it.value.isEmpty() && isListingExtraField(it.key) }.keys
    }

    fun getExtraOptionFields(): Set<String> {
        // A field is counted when at least one item has a value that is neither empty nor "any" in
        // any case: [Any] is left out, while [Any, 3] is kept.
        return optionFields.filter { entry ->
            entry.value.any { !TextUtils.isEmpty(it.value) && !"any".equals(it.value, true) } && isListingExtraField(entry.key)
        }.keys
    }

    private fun isListingExtraField(fieldName: String): Boolean {
        // Two checks in order: the name must map to EXTRA_FIELD, and then the brand's bundle for
        // that field must hold a listingJsonName string. A missing bundle gives false.
        if (PropertyField.fromString(fieldName) != PropertyField.EXTRA_FIELD) {
            return false
        }
        val fieldBundle: Bundle? = BrandConfig.getInstance().getSearchFieldBundle(fieldName)
        return fieldBundle?.getString("listingJsonName") != null
    }

    // ====================================================================
    // VOW (listings only registered users may see: sold, leased and rented listings)
    // ====================================================================

    /** True when the brand restricts listing data to registered users and this criteria asks for such listings. */
    fun hasVowRestriction(): Boolean {
        // The VOW rules apply only while the brand's mraVowRequestUrl string is non-empty.
        if (!isVowEnabled()) {
            return false
        }
        val statusItems = getOptionItems(PropertyField.PROPERTY_STATUS)
        if (statusItems != null && statusItems.any { isVowStatus(it.name) }) {
            return true
        }
        // Otherwise, any toggle set to true whose name yields a VOW status counts. A toggle that
        // is present but set to false does not.
        return booleanFields.any { it.value && isVowToggle(it.key) }
    }

    /** Takes the registered-users-only statuses out of the criteria. */
    fun applyVowRestrictions() {
        if (!isVowEnabled()) {
            return
        }
        val statusItems = getOptionItems(PropertyField.PROPERTY_STATUS)
        // The list belongs to the criteria, so removeAll changes it in place. The field is removed
        // only when something was taken out and nothing is left. A list that was already empty
        // stays, because removeAll returns false and the check stops there.
        if (statusItems != null && statusItems.removeAll { isVowStatus(it.name) } && statusItems.isEmpty()) {
            optionFields.remove(PropertyField.PROPERTY_STATUS.getName())
        }
        // Assigning to an existing key of an insertion-ordered LinkedHashMap is not a structural
        // change, so doing it while iterating the key set doesn't throw
        // ConcurrentModificationException. Toggles are set to false rather than removed, so
        // hasBooleanField still reports them.
        for (fieldName in booleanFields.keys) {
            if (isVowToggle(fieldName)) {
                booleanFields[fieldName] = false
            }
        }
    }

    private fun isVowEnabled(): Boolean {
        return !TextUtils.isEmpty(BrandConfig.getInstance().getString("mraVowRequestUrl"))
    }

    private fun isVowStatus(statusName: String?): Boolean {
        return HomeOptions.PropertyStatus.fromString(statusName) in VOW_STATUSES
    }

    private fun isVowToggle(fieldName: String): Boolean {
        // Checks the name with every "PropertyStatusToggle" removed; for example, the key
        // "SoldPropertyStatusToggle" is tested as the status name "Sold".
        return fieldName.contains("PropertyStatusToggle") && isVowStatus(fieldName.replace("PropertyStatusToggle", ""))
    }

    // ====================================================================
    // Comparing, copying, resetting
    // ====================================================================

    /**
     * 0: the same search; 1: the same filter over another area or page (cached results stay useful);
     * 2: a different filter (or no criteria to compare with).
     */
    fun compareCriteria(other: FilterCriteria?): Int {
        if (other == null) {
            return 2
        }
        // Lists are compared element by element, in order. Maps are compared by their entries
        // regardless of insertion order, so the same values set in a different order still match.
        val sameFilter = searchType == other.searchType &&
            isMapSearchMode == other.isMapSearchMode &&
            isBoundedSearch == other.isBoundedSearch &&
            locationSearchAddress == other.locationSearchAddress &&
            locationSearchCityOrZipCode == other.locationSearchCityOrZipCode &&
            geoJsonData == other.geoJsonData &&
            mlsNumber == other.mlsNumber &&
            mlsNumbers == other.mlsNumbers &&
            mlsId == other.mlsId &&
            propertyUids == other.propertyUids &&
            agent == other.agent &&
            savedSearchId == other.savedSearchId &&
            searchItem == other.searchItem &&
            sortFields == other.sortFields &&
            booleanFields == other.booleanFields &&
            dateFields == other.dateFields &&
            rangeFields == other.rangeFields &&
            optionFields == other.optionFields
        if (!sameFilter) {
            return 2
        }
        // Example: two criteria that differ only in resultsStartIndex, 0 and 20, pass the filter
        // check above and fail here, giving 1.
        val sameArea = sameRegion(searchRegion, other.searchRegion) &&
            mapCenter == other.mapCenter &&
            searchResultsSize == other.searchResultsSize &&
            maxSearchResultsCap == other.maxSearchResultsCap &&
            resultsStartIndex == other.resultsStartIndex
        return if (sameArea) 0 else 1
    }

    private fun sameRegion(a: CoordinateRegion?, b: CoordinateRegion?): Boolean {
        // Two null regions match, but a single null does not.
        if (a == null || b == null) {
            return a == b
        }
        // Any two regions must share their class and bounding box. Polygon regions must also be
        // equal by equals, so two polygons with the same box but a different shape give false.
        return a.javaClass == b.javaClass &&
            a.minLatitude == b.minLatitude && a.minLongitude == b.minLongitude &&
            a.maxLatitude == b.maxLatitude && a.maxLongitude == b.maxLongitude &&
            (a !is CoordinateRegionPolygon || a == b)
    }

    /** A deep copy. */
    fun copy(): FilterCriteria {
        // Encodes and then decodes, so the copy shares no list or map with this criteria and holds
        // only what the serializer writes and reads.
        return fromJson(toJson())
    }

    /** Clears the criteria and applies the default values of the brand's search fields. */
    fun resetToDefaults() {
        // Each assignment mirrors a property's initial value. Field values are cleared first, so
        // that only the brand defaults remain afterwards.
        searchType = HomeOptions.SearchType.GPS
        isMapSearchMode = true
        isBoundedSearch = false
        locationSearchAddress = null
        locationSearchCityOrZipCode = null
        searchRegion = null
        mapCenter = null
        geoJsonData = null
        mapPolygons.clear()
        mlsNumber = null
        mlsNumbers.clear()
        mlsId = 0
        propertyUids.clear()
        agent = null
        savedSearchId = null
        searchItem = null
        isFromSavedSearch = false
        isHomeSpotterSavedSearch = false
        searchResultsSize = 0
        maxSearchResultsCap = 0
        resultsStartIndex = 0
        sortFields.clear()
        searchTitle = null
        searchCategory = null
        isHideButtonBar = false
        booleanFields.clear()
        dateFields.clear()
        rangeFields.clear()
        optionFields.clear()

        // Runs after clearing, so each default lands on empty maps, and a field with no default
        // ends up unset.
        applyDefaultFieldValues()
    }

    private fun applyDefaultFieldValues() {
        // If the brand configuration has no field list, the criteria stays fully cleared.
        val fieldList: List<Bundle> = BrandConfig.getInstance().getParcelableList("mraSearchFieldList") ?: return
        for (field in fieldList) {
            val fieldName = field.getString("fieldName") ?: continue
            @Suppress("DEPRECATION")
            val defaultValue = field.get("defaultValueList") ?: field.get("defaultValue") ?: continue
            // A default of the wrong type for its field is dropped silently; for example, a
            // CHECKBOX default stored as the String "true" sets nothing.
            when (SearchFieldType.fromString(field.getString("fieldType"))) {
                SearchFieldType.CHECKBOX -> if (defaultValue is Boolean) {
                    setBooleanField(fieldName, defaultValue)
                }
                SearchFieldType.DATE -> if (defaultValue is Long) {
                    setDateField(fieldName, Date(defaultValue))
                }
                // setRangeValue discards an empty range, so an empty default leaves the field
                // unset.
                SearchFieldType.MIN_RANGE, SearchFieldType.MAX_RANGE, SearchFieldType.MIN_MAX_RANGE -> if (defaultValue is RangeValue) {
                    setRangeValue(fieldName, defaultValue)
                }
                SearchFieldType.OPTION_LIST -> {
                    // A single String becomes one value; from a list, only the String elements are
                    // kept.
                    val values = when (defaultValue) {
                        is String -> listOf(defaultValue)
                        is List<*> -> defaultValue.filterIsInstance<String>()
                        else -> emptyList()
                    }
                    @Suppress("DEPRECATION")
                    val options: OptionList? = field.getParcelable("optionList") ?: HomeOptions.getOptions(fieldName)
                    // Values with no matching option are dropped. If none match, or no option list
                    // exists, the field stays unset.
                    val items = values.mapNotNull { options?.findByValue(it) }
                    if (items.isNotEmpty()) {
                        setOptionItems(fieldName, items)
                    }
                }
                else -> {
                }
            }
        }
    }

    /** Clears where the last search looked (search item, address, city or zip, boundary, center), keeping the field values. */
    fun resetSearchFully() {
        // searchRegion, searchType, sort, paging, the named listings and every other field value
        // are kept.
        searchItem = null
        locationSearchAddress = null
        locationSearchCityOrZipCode = null
        isBoundedSearch = false
        geoJsonData = null
        mapPolygons.clear()
        mapCenter = null
        booleanFields.remove("all_with_search")
        booleanFields.remove("centerAt")
    }

    // ====================================================================
    // JSON and Parcel
    // ====================================================================

    fun toJson(): String {
        return toJsonFormat.encodeToString(serializer(), this)
    }

    override fun describeContents(): Int {
        // Returns 0 because the parcel holds no file descriptors.
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The whole state goes into the parcel as one JSON string, which CREATOR reads back
        // through fromJson.
        dest.writeString(toJson())
    }

    companion object {
        private val VOW_STATUSES = setOf(
            HomeOptions.PropertyStatus.SOLD,
            HomeOptions.PropertyStatus.LEASED,
            HomeOptions.PropertyStatus.RENTED
        )

        /**
         * Each instance is built on first use. Encoding and decoding use separate configurations,
         * so toJson output is read back through the decoding one.
         */
        private val toJsonFormat: Json by lazy { Json(builderAction = FilterCriteriaToJsonClosure) }
        private val fromJsonFormat: Json by lazy { Json(builderAction = FilterCriteriaCompanionFromJsonClosure) }

        @JvmStatic
        fun fromJson(json: String): FilterCriteria {
            // JSON that is malformed or doesn't fit the class makes decodeFromString throw a
            // SerializationException.
            return fromJsonFormat.decodeFromString(serializer(), json)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<FilterCriteria> = object : Parcelable.Creator<FilterCriteria> {
            override fun createFromParcel(parcel: Parcel): FilterCriteria {
                // A null string falls back to "{}", which decodes to a criteria with every
                // property at its initial value.
                return fromJson(parcel.readString() ?: "{}")
            }

            override fun newArray(size: Int): Array<FilterCriteria?> {
                return arrayOfNulls(size)
            }
        }
    }
}
