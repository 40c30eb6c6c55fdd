/*
 * Converts search filter criteria into server request parameters and rebuilds criteria from saved
 * parameters. Outgoing values go through the ParamSink interface, which has two writers: one
 * appends to a query string and one fills a Gson JsonObject. addCommonParams feeds both writers,
 * and then buildQueryString or buildGsonParams adds the parameters specific to that format.
 * Incoming JSON is wrapped in a ParamSource and read by criteriaFromJson through readCriteria. The
 * brand configuration's "mraSearchFieldList" descriptors drive both directions, so names written
 * here (such as the min_/max_ and group_ prefixes) must match the names the read methods look up.
 */
package com.aldevex.http;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.aldevex.FilterCriteria;
import com.aldevex.apis.MraSearchItem;
import com.aldevex.config.BrandConfig;
import com.aldevex.maps.GeoJsonCodec;
import com.aldevex.search.CoordinateRegion;
import com.aldevex.search.CoordinateRegionMinMax;
import com.aldevex.search.HomeOptions;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;
import com.aldevex.search.PropertyField;
import com.aldevex.search.RangeValue;
import com.aldevex.search.SearchCriteriaFactory;
import com.aldevex.search.SearchFieldType;
import com.aldevex.search.SortField;
import com.aldevex.util.AccountUtils;
import com.aldevex.util.ListingPatternChecker;
import com.aldevex.util.MapJsonKt;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import timber.log.Timber;

public class SearchParams
{
    // ====================================================================
    // Criteria --> JSON parameters
    // ====================================================================
    public static class GsonParamSink implements ParamSink
    {
        /**
         * The caller's object is kept, not copied, so every add call mutates the JsonObject passed
         * to the constructor.
         */
        private final JsonObject root;

        public GsonParamSink(JsonObject root)
        {
            this.root = root;
        }

        @Override
        public void addString(String field, String value)
        {
            // Gson's addProperty replaces any earlier value with the same name, so writing one
            // field name twice keeps only the last value; addStringToArray is the way to keep
            // several values.
            root.addProperty(field, value);
        }

        @Override
        public void addNestedString(String field, String subField, String value)
        {
            // The sub-object is created on first use and then reused, so successive calls for
            // "search_item" collect all their keys in one nested object.
            JsonObject object = root.getAsJsonObject(field);
            if (object == null) {
                object = new JsonObject();
                root.add(field, object);
            }
            object.addProperty(subField, value);
        }

        @Override
        public void addBoolean(String field, boolean flag)
        {
            // Flags are sent as the strings "1" and "0" rather than JSON booleans;
            // JsonParamSource.getBoolean accepts "1" when reading them back.
            root.addProperty(field, flag ? "1" : "0");
        }

        @Override
        public void addInt(String field, int value)
        {
            // Unlike the query-string sink, integers stay JSON numbers here rather than text.
            root.addProperty(field, value);
        }

        @Override
        public void addStringToArray(String field, String value)
        {
            // The array is created on the first value for a name, and later values are appended,
            // so repeated calls build a list under one key.
            JsonArray array = root.getAsJsonArray(field);
            if (array == null) {
                array = new JsonArray();
                root.add(field, array);
            }
            array.add(value);
        }

        @Override
        public void addDouble(String field, double value)
        {
            root.addProperty(field, value);
        }

        @Override
        public String toString()
        {
            // Returns the serialized JSON of the whole root, including values added by other code.
            return root.toString();
        }
    }

    // ====================================================================
    // Criteria --> request parameters
    // ====================================================================
    public interface ParamSink
    {
        /**
         * Each implementation decides how a value type is encoded, so the add* helpers below can
         * describe the request once and produce either a query string or a JSON body.
         */
        void addString(String name, String value);

        void addNestedString(String name, String subName, String value);

        void addBoolean(String name, boolean value);

        void addInt(String name, int value);

        void addStringToArray(String name, String value);

        void addDouble(String name, double value);
    }

    private static void addLocationParams(FilterCriteria criteria, ParamSink sink)
    {
        // In map search mode no address or city is written, even when one is stored on the
        // criteria.
        if (!criteria.isMapSearchMode()) {
            switch (criteria.getSearchType()) {
            case REGION_LIST:
                // REGION_LIST sends a city or a ZIP code, LIST sends a free-form address, and
                // other search types send nothing.
                addCityOrZipParam(criteria, sink);
                break;
            case LIST:
                String address = criteria.getLocationSearchAddress();
                if (!TextUtils.isEmpty(address)) {
                    sink.addString("address", address);
                }
                break;
            default:
                // No location params for other search types
                break;
            }
        }
    }

    private static void addRegionParams(FilterCriteria criteria, ParamSink sink)
    {
        // The bounding box is written only when the zoom-enhancement flag is set and a region
        // exists; readCoordinateRegion reads these same four names back and sets the flag again.
        if (criteria.isBooleanSet("mraEnableZoomLevelEnhancements")) {
            CoordinateRegion region = criteria.getSearchRegion();
            if (region != null) {
                sink.addDouble("ltmn", region.getMinLatitude());
                sink.addDouble("lnmn", region.getMinLongitude());
                sink.addDouble("ltmx", region.getMaxLatitude());
                sink.addDouble("lnmx", region.getMaxLongitude());
            }
        }
    }

    private static void addSortParam(FilterCriteria criteria, ParamSink sink)
    {
        // "price_desc" is the default when the criteria has no sort field.
        String sort_value = "price_desc";
        final int sort_fields = criteria.getSortFieldCount();
        if (sort_fields > 0) {
            // Only the first sort field is sent; the field name picks a prefix and the order adds
            // a suffix, e.g. SQR_FOOTAGE ascending gives "sqft_asc". readSortOrder splits this
            // format apart again.
            SortField sort = criteria.getSortField(0);
            if (sort.getFieldName().equalsIgnoreCase(PropertyField.PRICE.getName())) {
                sort_value = "price_";
            } else if (sort.getFieldName().equalsIgnoreCase(PropertyField.SQR_FOOTAGE.getName())) {
                sort_value = "sqft_";
            } else if (sort.getFieldName().equalsIgnoreCase(PropertyField.LISTING_DATE.getName())) {
                sort_value = "date_";
            }
            sort_value += sort.getSortOrder() == SortField.SortOrder.ASCENDING ? "asc" : "desc";
        }
        sink.addString("sort_by", sort_value);
    }

    private static void addMlsParams(FilterCriteria criteria, ParamSink sink)
    {
        String mls_number = criteria.getMlsNumber();
        // A single MLS number takes priority; the list of MLS numbers is written only when no
        // single number is set.
        if (mls_number != null && mls_number.length() > 0) {
            sink.addString("mls", mls_number);
        } else {
            List<String> mls_numbers = criteria.getMlsNumbers();
            for (String number : mls_numbers) {
                // Each number is written with addString under the same name: the query string gets
                // one mls[] pair per number, while the Gson sink keeps only the last one.
                sink.addString("mls[]", number);
            }
        }
        int mls_id = criteria.getMlsId();
        // Zero means no MLS id, so it is left out.
        if (mls_id != 0) {
            sink.addInt("mls_id", mls_id);
        }
    }

    private static void addUidParams(FilterCriteria criteria, ParamSink sink)
    {
        List<String> uidList = criteria.getPropertyUids();
        for (String uid : uidList) {
            // addStringToArray is used so that the JSON form holds an array under "uid[]", which
            // readUidList reads with getStringList.
            sink.addStringToArray("uid[]", uid);
        }
    }

    static void addStateParam(int stateId, ParamSink sink)
    {
        sink.addInt("st", stateId);
    }

    public static void addSearchItemParams(MraSearchItem searchItem, ParamSink sink)
    {
        // Nothing is written without an item and a type. All values, numbers included, go in as
        // strings nested under "search_item", so the query-string sink, which ignores nested
        // strings, drops them entirely.
        if (searchItem != null && searchItem.getType() != null) {
            sink.addNestedString("search_item", "type", searchItem.getType().getJsonName());
            if (!TextUtils.isEmpty(searchItem.getDisplayString())) {
                sink.addNestedString("search_item", "display", searchItem.getDisplayString());
            }
            if (!TextUtils.isEmpty(searchItem.getStatus())) {
                sink.addNestedString("search_item", "status", searchItem.getStatus());
            }
            if (!TextUtils.isEmpty(searchItem.getQuery())) {
                sink.addNestedString("search_item", "q", searchItem.getQuery());
            }
            // Only one location form is sent, chosen in this order: MLS number with its id, then
            // URL, then coordinates.
            if (!TextUtils.isEmpty(searchItem.getMlsNumber())) {
                sink.addNestedString("search_item", "mlsId", String.valueOf(searchItem.getMlsId()));
                sink.addNestedString("search_item", "mls", searchItem.getMlsNumber());
            } else if (!TextUtils.isEmpty(searchItem.getUrl())) {
                sink.addNestedString("search_item", "url", searchItem.getUrl());
            } else if (searchItem.getLatitude() != 0.0 || searchItem.getLongitude() != 0.0) {
                sink.addNestedString("search_item", "lt", String.valueOf(searchItem.getLatitude()));
                sink.addNestedString("search_item", "ln", String.valueOf(searchItem.getLongitude()));
            }
            if (searchItem.isNeighborhood()) {
                sink.addNestedString("search_item", "icon", "HOOD");
            } else if (searchItem.isSchoolDistrict()) {
                sink.addNestedString("search_item", "icon", "SCHOOL");
            }

            if (!searchItem.getMetadata().isEmpty()) {
                // Metadata is nested as a JSON-encoded string; readSearchItem decodes it with
                // MapJsonKt.toMapFromJson.
                sink.addNestedString("search_item", "metadata", MapJsonKt.toJsonString(searchItem.getMetadata()));
            }
        }
    }

    static void addCredentialParams(String email_address, String password, ParamSink sink)
    {
        sink.addString("email_address", email_address);
        sink.addString("password", password);
    }

    /**
     * Parameters are appended to the caller's buffer after any text it already holds. The returned
     * sink's toString gives the whole buffer.
     */
    static ParamSink buildQueryString(FilterCriteria criteria, StringBuilder buffer)
    {
        ParamSink sink = new QueryStringParamSink(buffer);
        addCommonParams(criteria, sink);

        String savedSearchId = criteria.getSavedSearchId();
        if (savedSearchId != null && savedSearchId.length() > 0) {
            sink.addString("savedsearchid", savedSearchId);
        }
        addMaxParams(criteria, sink);

        // A bounded search sends geo_bounds only when the zoom-enhancement flag is set; any other
        // search sends it whenever GeoJSON data exists.
        if (criteria.isBoundedSearch()) {
            addGeoBoundsIfZoomEnabled(criteria, sink);
        } else {
            addGeoBoundsParam(criteria, sink);
        }
        return sink;
    }

    /**
     * The caller's JsonObject is filled in place. "search_type" is the value readCriteria
     * dispatches on when this JSON is read back.
     */
    public static ParamSink buildGsonParams(FilterCriteria criteria, JsonObject params)
    {
        ParamSink sink = new GsonParamSink(params);
        addCommonParams(criteria, sink);
        MraSearchItem searchItem = criteria.getSearchItem();
        // A search item wins over drawn polygons. "DRAW" with geo_bounds is used only for an
        // unbounded search that has polygons; everything else is "NONE".
        if (searchItem != null) {
            addSearchItemParams(searchItem, sink);
            sink.addString("search_type", "SEARCH_ITEM");
        } else if (!criteria.isBoundedSearch() && criteria.hasMapPolygons()) {
            addGeoBoundsParam(criteria, sink);
            sink.addString("search_type", "DRAW");
        } else {
            sink.addString("search_type", "NONE");
        }

        return sink;
    }

    private static void addMaxParams(FilterCriteria criteria, ParamSink sink)
    {
        final int max_results = criteria.getSearchResultsSize();
        // A non-positive result size leaves "mx" out.
        if (max_results > 0) {
            sink.addInt("mx", max_results);
        }

        final int mxcap = criteria.getMaxSearchResultsCap();
        // Both -1 and 0 mean no cap, so "mxcap" is sent only for other values.
        if (mxcap != -1 && mxcap != 0) {
            sink.addInt("mxcap", mxcap);
        }
    }

    private static void addGeoBoundsParam(FilterCriteria criteria, ParamSink sink)
    {
        // If a custom boundary has been specified for map search, add its definition in GeoJSON format
        final String data = criteria.getGeoJsonData();
        // The GeoJSON text is sent as one string value; readGeoBounds stores it and parses it into
        // polygons on the way back.
        if (!TextUtils.isEmpty(data)) {
            sink.addString("geo_bounds", data);
        }
    }

    private static void addCityOrZipParam(FilterCriteria criteria, ParamSink sink)
    {
        String city = criteria.getLocationSearchCityOrZipCode();
        if (city != null) {
            int length = city.length();
            // A value counts as a ZIP code only when it is exactly five characters and all are
            // digits. For example, "02139" goes to zip_code, while "0213A" stops the loop at 'A'
            // and goes to city, as does any string whose length is not five.
            boolean zipCode = (length == 5);
            for (int i = 0; zipCode && i < length; ++i) {
                char ch = city.charAt(i);
                zipCode = Character.isDigit(ch);
            }
            if (zipCode) {
                sink.addString("zip_code", city);
            } else {
                sink.addString("city", city);
            }
        } else {
            Timber.w("Null value for city or Zip Code.  No argument added.");
        }
    }

    /**
     * Writes every value as text through HttpUtil.appendParam in call order, so repeated names
     * produce repeated pairs.
     */
    private static class QueryStringParamSink implements ParamSink
    {
        private final StringBuilder builder;

        private QueryStringParamSink(StringBuilder builder)
        {
            this.builder = builder;
        }

        @Override
        public void addString(String name, String str)
        {
            HttpUtil.appendParam(builder, name, str);
        }

        /**
         * Left empty, so nested values (the whole search_item block) never reach a query string.
         */
        @Override
        public void addNestedString(String name, String subName, String value)
        {
        }

        @Override
        public void addBoolean(String name, boolean flag)
        {
            // Same "1"/"0" encoding as the Gson sink, so checkbox values look alike in both
            // formats.
            HttpUtil.appendParam(builder, name, flag ? "1" : "0");
        }

        @Override
        public void addInt(String name, int value)
        {
            HttpUtil.appendParam(builder, name, String.valueOf(value));
        }

        @Override
        public void addStringToArray(String name, String str)
        {
            // Array values are appended as plain repeated pairs; the name is written as given,
            // including any "[]" suffix.
            HttpUtil.appendParam(builder, name, str);
        }

        @Override
        public void addDouble(String name, double value)
        {
            HttpUtil.appendParam(builder, name, String.valueOf(value));
        }

        @Override
        public String toString()
        {
            return builder.toString();
        }
    }

    private static void addCommonParams(FilterCriteria criteria, ParamSink paramSink)
    {
        // Parameters are written in a fixed order: app, market, agent, database version, sort,
        // MLS, uids, search fields, then location.
        BrandConfig brandConfig = BrandConfig.getInstance();
        paramSink.addString("app", "android");

        // The market number is sent only when the brand enables the market qualifier.
        boolean useMarketId = brandConfig.getBoolean("mraUseMarketIdQualifier");
        if (useMarketId) {
            int marketNumber = brandConfig.getInt("mraMarketNumber");
            paramSink.addInt("market", marketNumber);
        }

        String agentId = criteria.getAgent();
        if (!TextUtils.isEmpty(agentId)) {
            paramSink.addString("agent", agentId);
        }

        int dbVersion = brandConfig.getInt("mraDatabaseVersion");
        // A database version of zero or less is not sent.
        if (dbVersion > 0) {
            String databaseVersion = Integer.toString(dbVersion);
            paramSink.addString("dbv", databaseVersion);
        }

        addSortParam(criteria, paramSink);
        addMlsParams(criteria, paramSink);
        addUidParams(criteria, paramSink);

        // Search constraints can be applied if a generalized search is being performed.
        boolean generalSearch = TextUtils.isEmpty(criteria.getMlsNumber());

        // A server area search item is treated like a general search as well.
        boolean serverSearch = criteria.getSearchItem() != null && criteria.getSearchItem().getType() == HomeOptions.SearchItem.SERVER_AREA;

        // Search-field filters are sent for a general search (no single MLS number), for a
        // server-area search item, or when "all_with_search" forces them onto an MLS search.
        if (generalSearch || serverSearch || criteria.isBooleanSet("all_with_search")) {
            // Pass all search field params for general searches, or when the "all_with_search" flag is set.
            ArrayList<Bundle> fieldList = brandConfig.getParcelableList("mraSearchFieldList");
            addSearchFieldParams(fieldList, criteria, paramSink);
        }
        // Location is sent only for general or server-area searches without an agent. A stored
        // address or city takes priority over the map region, and addLocationParams still writes
        // nothing if map mode is on.
        if ((generalSearch || serverSearch) && TextUtils.isEmpty(criteria.getAgent())) {
            if (!TextUtils.isEmpty(criteria.getLocationSearchAddress()) || !TextUtils.isEmpty(criteria.getLocationSearchCityOrZipCode())) {
                // An address or city was chosen, so pass it to the server
                addLocationParams(criteria, paramSink);
            } else if (criteria.isMapSearchMode()) {
                addRegionParams(criteria, paramSink);
            }
        }
    }

    @SuppressWarnings("SimpleDateFormat")
    private static void addSearchFieldParams(ArrayList<Bundle> fieldList, FilterCriteria criteria, ParamSink paramSink)
    {
        // Without configured search fields, no filter parameters are written.
        if (fieldList == null)
            return;

        // Get a date formatter that the server can understand
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        // Each descriptor Bundle maps a criteria field name to the server parameter named by
        // "listingUrlParam"; descriptors missing either are skipped.
        for (Bundle field : fieldList) {
            String criteriaField = field.getString("fieldName");
            if (criteriaField == null)
                continue;

            String listingUrlParam = field.getString("listingUrlParam");
            if (listingUrlParam == null || listingUrlParam.length() == 0)
                continue; // This field is not meant to be passed to the server

            SearchFieldType fieldType = SearchFieldType.fromString(field.getString("fieldType"));
            // The type string picks the encoding; types not listed in this switch write nothing.
            switch (fieldType) {
            case DATE:
                Date fieldDate = criteria.getDate(criteriaField);
                if (fieldDate != null) {
                    // Open house dates are not sent as date params.
                    boolean openHouseDate = PropertyField.OPEN_HOUSE_BEGIN_DATE.getName().equals(criteriaField) ||
                                            PropertyField.OPEN_HOUSE_END_DATE.getName().equals(criteriaField);
                    if (!openHouseDate) {
                        // Dates use a year-month-day pattern in Locale.US. The two open-house date
                        // fields are never sent this way, though readSearchFields can still read
                        // them.
                        paramSink.addString(listingUrlParam, dateFormat.format(fieldDate));
                    }
                }
                break;
            case MIN_RANGE:
            case MAX_RANGE:
            case MIN_MAX_RANGE:
                // Both min and max parameters are aggregated in one search field.  Both can have similar names, so
                // they are passed in as min_<name> and max_<name> instead of just <name>.
                addRangeParams(criteriaField, criteria, paramSink, field);
                break;
            case OPTION_LIST:
                addOptionListParams(criteriaField, criteria, paramSink, field);
                break;
            case CHECKBOX:
                addCheckboxParam(criteriaField, criteria, paramSink, field);
                break;
            }
        }
    }

    private static void addCheckboxParam(String criteriaField, FilterCriteria criteria, ParamSink paramSink, Bundle field)
    {
        // A checked box sends "valueIfChecked" when configured, and an unchecked box sends
        // "valueIfBlank" when configured. Otherwise the flag itself is sent as "1" or "0"; for
        // example, with "valueIfChecked" set to "Y", an unchecked box and no "valueIfBlank" sends
        // "0".
        String param = field.getString("listingUrlParam");
        if (!TextUtils.isEmpty(field.getString("valueIfChecked")) && criteria.isBooleanSet(criteriaField)) {
            paramSink.addString(param, field.getString("valueIfChecked"));
        } else if (!TextUtils.isEmpty(field.getString("valueIfBlank")) && !criteria.isBooleanSet(criteriaField)) {
            paramSink.addString(param, field.getString("valueIfBlank"));
        } else {
            paramSink.addBoolean(param, criteria.isBooleanSet(criteriaField));
        }
    }

    private static void addGeoBoundsIfZoomEnabled(FilterCriteria criteria, ParamSink paramSink)
    {
        // Used only by bounded query-string searches: geo_bounds is sent only when the
        // zoom-enhancement flag is set.
        if (criteria.isBooleanSet("mraEnableZoomLevelEnhancements")) {
            final String data = criteria.getGeoJsonData();
            if (!TextUtils.isEmpty(data)) {
                paramSink.addString("geo_bounds", data);
            }
        }
    }

    private static void addOptionListParams(String criteriaField, FilterCriteria criteria, ParamSink paramSink, Bundle field)
    {
        // The formatter is needed only for LISTING_DATE, whose option values are turned into
        // dates.
        PropertyField propertyField = PropertyField.fromString(criteriaField);
        final String listingUrlParam = field.getString("listingUrlParam");
        @SuppressWarnings("SimpleDateFormat")
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        // Check if specific values were set on the option list field
        ArrayList<OptionItem> criteriaOptionItems = criteria.getOptionItems(criteriaField);
        if (criteriaOptionItems != null) {
            // When the first selected item has the value "any" (any case), it is replaced in the
            // returned list by its related items. Those come from the descriptor's own option
            // list, or from HomeOptions when the descriptor has none.
            if (!criteriaOptionItems.isEmpty() && criteriaOptionItems.get(0).getValue().equalsIgnoreCase("any")) {
                OptionItem anyItem = criteriaOptionItems.get(0);
                OptionList optionList = null;
                if (field.containsKey("optionList")) {
                    optionList = field.getParcelable("optionList");
                }
                if (optionList == null) {
                    optionList = HomeOptions.getOptions(criteriaField);
                }
                if (optionList != null) {
                    ArrayList<OptionItem> optionItems = optionList.getRelatedItems(anyItem);
                    // The list returned by getOptionItems is modified here, not a copy made in
                    // this method.
                    criteriaOptionItems.remove(anyItem);
                    criteriaOptionItems.addAll(optionItems);
                }
            }

            for (OptionItem s : criteriaOptionItems) {
                final String listingUrlParamToSend;
                final String sendValue;
                if (propertyField == PropertyField.LISTING_DATE) {
                    // The option value is a number of days before now
                    sendValue = dateFormat.format(new Date(System.currentTimeMillis() - s.getNumericValue() * 24L * 60 * 60 * 1000));
                } else {
                    sendValue = s.getValue();
                }

                // The parameter name gets a group prefix only when the item has a group. For
                // example, group "pets" with parameter "amen" becomes "group_pets_amen", and an
                // item without a group keeps the plain name. readOptionListField builds the same
                // names when reading.
                if (!TextUtils.isEmpty(s.getGroup()) || s.getMatchType() == OptionItem.MatchType.ALL) {
                    if (!TextUtils.isEmpty(s.getGroup())) {
                        listingUrlParamToSend = "group_" + s.getGroup() + "_" + listingUrlParam;
                    } else if (s.getMatchType() == OptionItem.MatchType.ANY) {
                        listingUrlParamToSend = "group_" + listingUrlParam;
                    } else {
                        listingUrlParamToSend = listingUrlParam;
                    }
                } else {
                    listingUrlParamToSend = listingUrlParam;
                }

                if (sendValue != null) {
                    // Multi-select fields are sent as arrays; single-select fields use addString,
                    // so with the Gson sink only the last selected value survives.
                    if (field.getBoolean("multipleSelections"))
                        // Multiple values for one parameter, e.g. amenities=Pool&amenities=Deck, etc...
                        paramSink.addStringToArray(listingUrlParamToSend, sendValue);
                    else
                        paramSink.addString(listingUrlParamToSend, sendValue);
                }
            }
        }
    }

    private static void addRangeParams(String name, FilterCriteria criteria, ParamSink paramSink, Bundle field)
    {
        RangeValue rangeValue = criteria.getRangeValue(name);
        if (rangeValue != null) {
            final String url_param = field.getString("listingUrlParam");
            // Integer.MIN_VALUE and Integer.MAX_VALUE mark open ends; for example, a minimum of 3
            // with no maximum sends only min_<param>.
            if (rangeValue.getMin() != Integer.MIN_VALUE) {
                paramSink.addString("min_" + url_param, rangeValue.getMinString());
            }
            if (rangeValue.getMax() != Integer.MAX_VALUE) {
                paramSink.addString("max_" + url_param, rangeValue.getMaxString());
            }
        }
    }

    // ====================================================================
    // Request parameters --> Criteria
    // ====================================================================
    public interface ParamSource
    {
        /**
         * Read-side counterpart of ParamSink; readCriteria and the read helpers use only these
         * methods to get parameter values.
         */
        List<String> getStringList(String name);

        String getString(String name);

        double getDouble(String name, double defaultValue);

        boolean getBoolean(String name);

        String getNestedString(String section, String name);
    }

    public static class JsonParamSource implements ParamSource
    {
        /**
         * Wrapped as given; every lookup reads this object directly.
         */
        private final JSONObject json;

        public JsonParamSource(JSONObject json)
        {
            this.json = json;
        }

        @Override
        public List<String> getStringList(String name)
        {
            ArrayList<String> list = null;
            // optJSONArray returns null when the key is missing or not an array, so this method
            // returns null in both cases, and readStringList then tries its fallbacks.
            JSONArray array = json.optJSONArray(name);
            if (array != null) {
                int count = array.length();
                list = new ArrayList<String>(count);
                for (int i = 0; i < count; ++i) {
                    String value = array.optString(i);
                    if (value != null)
                        list.add(value);
                }
            }
            return list;
        }

        @Override
        public String getString(String name)
        {
            // org.json's optString returns an empty string, not null, for a missing key, so
            // callers must treat "" as absent. This also means readStringList's single-value
            // fallback yields a one-element list holding "" for a missing name.
            return json.optString(name);
        }

        @Override
        public double getDouble(String name, double defaultValue)
        {
            // The default is returned when the key is missing or its value cannot be read as a
            // number.
            return json.optDouble(name, defaultValue);
        }

        @Override
        public boolean getBoolean(String name)
        {
            boolean flag = false;
            Object value = json.opt(name);
            // Accepts a JSON boolean, the strings "1" or "true" (case-sensitive, so "TRUE" is
            // false), or the integer 1. Any other value, including a missing key, gives false.
            if (value instanceof Boolean) {
                flag = (Boolean) value;
            } else if (value instanceof String) {
                flag = "1".equals(value) || "true".equals(value);
            } else if (value instanceof Integer) {
                flag = ((Integer) value).intValue() == 1;
            } else {
                flag = false;
            }
            return flag;
        }

        @Override
        public String getNestedString(String section, String name)
        {
            try {
                // getJSONObject throws when the section is missing or not an object; that path
                // prints the trace and returns null. A present section with a missing name gives
                // "" from optString.
                JSONObject sectionObj = json.getJSONObject(section);
                if (sectionObj != null) {
                    return sectionObj.optString(name);
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }
            return null;
        }
    }

    private static List<String> readStringList(String name, ParamSource source)
    {
        // Looks up the list first under the exact name, then under the name without a trailing
        // "[]" (e.g. "uid[]" then "uid"), and finally wraps a single string value in a one-element
        // list.
        List<String> list = source.getStringList(name);
        if (list == null) {
            // Try checking for array version of string
            list = source.getStringList(kotlin.text.StringsKt.removeSuffix(name, "[]"));
        }
        if (list == null) {
            // Just construct a list from given string
            String value = source.getString(name);
            if (value != null) {
                list = new ArrayList<String>(1);
                list.add(value);
            }
        }
        return list;
    }

    public static FilterCriteria criteriaFromJson(JSONObject json)
    {
        // Defaults are applied before reading, so any parameter that is absent leaves its default
        // in place.
        final FilterCriteria criteria = new FilterCriteria();
        criteria.resetToDefaults();
        readCriteria(criteria, new JsonParamSource(json));
        // Marks the criteria as coming from a saved search once all fields are read.
        criteria.setFromSavedSearch(true);
        return criteria;
    }

    private static Map<String, List<OptionItem>> groupOptionItems(String criteriaField, ParamSource source, Bundle fieldDescr)
    {
        // Buckets the option items by group name so each group can be looked up under its own
        // parameter name; ungrouped items share the empty-string key.
        Map<String, List<OptionItem>> collectedOptions = new HashMap<String, List<OptionItem>>();

        OptionList optionList = findOptionList(criteriaField, source, fieldDescr);
        for (int i = 0; i < optionList.size(); ++i) {
            OptionItem option = optionList.getItem(i);
            String groupName = option.getGroup();
            List<OptionItem> list = collectedOptions.get(groupName);
            if (list == null) {
                list = new ArrayList<OptionItem>();
                collectedOptions.put(groupName, list);
            }
            list.add(option);
        }

        return collectedOptions;
    }

    private static OptionList findOptionList(String fieldName, ParamSource source, Bundle fieldDescr)
    {
        // Check if a condition list was provided.  Then evaluate each condition against
        // ParamSource param values to determine if they are satisfied.  Use the first
        // condition whose criteria is satisfied.
        ArrayList<Bundle> conditionList = fieldDescr.getParcelableArrayList("conditionList");
        OptionList optionList = null;
        if (conditionList != null) {
            // Find first satisfied condition
            for (Bundle condition : conditionList) {
                String conditionField = condition.getString("conditionField");
                // The condition names a criteria field, so it is translated to that field's
                // listingUrlParam before the value is looked up; a field with no parameter is
                // skipped.
                conditionField = findListingUrlParam(conditionField);
                if (conditionField == null)
                    continue;

                List<String> param = readStringList(conditionField, source);
                // A missing value is treated as [""], so a condition whose value is the empty
                // string matches when the parameter is absent.
                if (param == null) {
                    param = new ArrayList<String>(1);
                    param.add("");
                }
                boolean satisfied = false;
                // "conditionValue" takes precedence over "conditionValueList"; the list is
                // satisfied if any one of its entries is present.
                if (condition.containsKey("conditionValue")) {
                    satisfied = param.contains(condition.getString("conditionValue"));
                } else if (condition.containsKey("conditionValueList")) {
                    ArrayList<String> conditionValues = condition.getStringArrayList("conditionValueList");
                    if (conditionValues != null) {
                        for (String value : conditionValues) {
                            satisfied = param.contains(value);
                            if (satisfied)
                                break;
                        }
                    }
                }

                if (satisfied) {
                    optionList = condition.getParcelable("optionList");
                    break;
                }
            }
        }
        if (optionList == null) {
            // If there were no conditional options, just get the default from the brand config
            optionList = SearchCriteriaFactory.getOptionList(BrandConfig.getInstance(), fieldName, fieldDescr);
        }

        return optionList;
    }

    private static ArrayList<OptionItem> filterOptionItemsByNames(List<OptionItem> items, List<String> names)
    {
        // Iterate through all the values passed and find the option items that match
        ArrayList<OptionItem> list = new ArrayList<OptionItem>(names.size());
        for (String name : names) {
            for (OptionItem item : items) {
                if (name.equalsIgnoreCase(item.getValue())) {
                    list.add(item);
                }
            }
        }
        return list;
    }

    private static ArrayList<OptionItem> readOptionListField(String urlParam, ParamSource source, Bundle fieldDescr)
    {
        String criteriaField = fieldDescr.getString("fieldName");

        Map<String, List<OptionItem>> allOptions
                = groupOptionItems(criteriaField, source, fieldDescr);

        ArrayList<OptionItem> list = new ArrayList<OptionItem>();
        // Each group is read under the name the writer uses: the plain parameter for the "" group,
        // or "group_<group>_<param>" otherwise. Results from all groups are concatenated.
        for (String group : allOptions.keySet()) {
            String name;
            if ("".equals(group)) {
                name = urlParam;
            } else {
                name = "group_" + group + '_' + urlParam;
            }
            List<String> optValues = readStringList(name, source);
            // Only values that match a known option are kept; unknown or empty values are silently
            // dropped.
            if (optValues != null) {
                List<OptionItem> options = allOptions.get(group);
                list.addAll(filterOptionItemsByNames(options, optValues));
            }
        }

        return list;
    }

    private static RangeValue readRangeField(String urlParam, ParamSource source, Bundle fieldDescr)
    {
        String criteriaField = fieldDescr.getString("fieldName");
        String minValue = source.getString("min_" + urlParam);
        String maxValue = source.getString("max_" + urlParam);

        // Parsing is attempted only when at least one bound is non-empty. Each string must match
        // an option value in the descriptor's list or the HomeOptions list.
        if (!TextUtils.isEmpty(minValue) || !TextUtils.isEmpty(maxValue)) {
            OptionList optionList = fieldDescr.getParcelable("optionList");
            if (optionList == null) {
                optionList = HomeOptions.getOptions(criteriaField);
            }
            OptionItem min = optionList.findByValue(minValue);
            OptionItem max = optionList.findByValue(maxValue);
            // One matched bound is enough; if neither string matches an option, no range is set.
            if (min != null || max != null) {
                return new RangeValue(min, max);
            }
        }

        return null;
    }

    private static String findListingUrlParam(String field)
    {
        String urlParam = null;
        // Returns the parameter of the first descriptor whose field name matches, ignoring case;
        // it returns null for an empty input or when nothing matches.
        if (!TextUtils.isEmpty(field)) {
            List<Bundle> searchFields = BrandConfig.getInstance().getParcelableList("mraSearchFieldList");
            if (searchFields != null) {
                for (Bundle bundle : searchFields) {
                    String name = bundle.getString("fieldName");
                    if (field.equalsIgnoreCase(name)) {
                        urlParam = bundle.getString("listingUrlParam");
                        break;
                    }
                }
            }
        }
        return urlParam;
    }

    private static void readSearchFields(FilterCriteria criteria, ParamSource source)
    {
        BrandConfig config = BrandConfig.getInstance();
        ArrayList<Bundle> searchFields = config.getParcelableList("mraSearchFieldList");
        // Without configured search fields, nothing is read, and the defaults remain.
        if (searchFields == null)
            return;

        for (Bundle fieldDescr : searchFields) {
            final String urlParam = fieldDescr.getString("listingUrlParam");
            if (urlParam == null)
                continue;

            final String fieldName = fieldDescr.getString("fieldName");

            String listingUrlParam = fieldDescr.getString("listingUrlParam");
            if (listingUrlParam != null && listingUrlParam.length() > 0) {
                // This field was meant to be passed to the server
                SearchFieldType fieldType = SearchFieldType.fromString(fieldDescr.getString("fieldType"));
                // Mirrors addSearchFieldParams: each type is read under the same parameter names
                // that the writer uses.
                switch (fieldType) {
                case CHECKBOX:
                    // Always assigned, so an absent checkbox parameter resets the field to false.
                    criteria.setBooleanField(fieldName, source.getBoolean(urlParam));
                    break;
                case DATE:
                    // Date and range fields are set only when a value could be parsed, so a
                    // missing value keeps the default.
                    Date date = readDateField(urlParam, source, fieldDescr);
                    if (date != null)
                        criteria.setDateField(fieldName, date);
                    break;
                case MAX_RANGE:
                case MIN_MAX_RANGE:
                case MIN_RANGE:
                    RangeValue rangeValue = readRangeField(urlParam, source, fieldDescr);
                    if (rangeValue != null)
                        criteria.setRangeValue(fieldName, rangeValue);
                    break;
                case OPTION_LIST:
                    ArrayList<OptionItem> optionItems = readOptionListField(urlParam, source, fieldDescr);
                    // Always assigned, even when empty, so an option list with no matching values
                    // replaces the default selection.
                    criteria.setOptionItems(fieldName, optionItems);
                    break;
                default:
                    break;
                }
            }
        }
    }

    @SuppressWarnings("SimpleDateFormat")
    private static Date readDateField(String urlParam, ParamSource source, Bundle fieldDescr)
    {
        String dateString = source.getString(urlParam);
        Date date = null;
        if (!TextUtils.isEmpty(dateString)) {
            // The widget type, not the field type, picks how the string is read.
            String formatString = fieldDescr.getString("widgetType");
            String valueIfSet = fieldDescr.getString("valueIfChecked");
            if ("Date".equalsIgnoreCase(formatString)) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                try {
                    // Parses year-month-day in Locale.US; a malformed string is logged at debug
                    // level and yields null.
                    date = dateFormat.parse(dateString);
                } catch (ParseException pe) {
                    Timber.d("Error parsing search filter date for field " + urlParam + ": " + dateString);
                }
            } else if ("Checkbox".equalsIgnoreCase(formatString) && !TextUtils.isEmpty(valueIfSet)) {
                // For checkbox-style date fields, the incoming value only has to be non-empty; the
                // date itself comes from the configured "valueIfChecked" through
                // BrandConfig.parseDate.
                Date relativeDate = BrandConfig.parseDate(valueIfSet);
                if (relativeDate != null) {
                    date = relativeDate;
                }
            }
        }

        return date;
    }

    private static void readCriteria(FilterCriteria criteria, ParamSource source)
    {
        // Sort order and uids are read first; neither sets the MLS number checked next, so that
        // check sees the number the criteria already holds.
        readSortOrder(criteria, source);

        readUidList(criteria, source);

        String mls = criteria.getMlsNumber();
        final boolean generalSearch = TextUtils.isEmpty(mls);

        // A general search reads the filter fields. An MLS value that fails the listing-number
        // pattern is instead treated as a text search with filters applied, by setting
        // "all_with_search".
        if (generalSearch) {
            readSearchFields(criteria, source);
        } else if (!ListingPatternChecker.matchesMlsPattern(mls)) {
            criteria.setBooleanField(
                    "all_with_search",
                    true);
        }

        // Location is restored only for a general search without an agent, mirroring the condition
        // under which addCommonParams writes it.
        if (generalSearch && TextUtils.isEmpty(criteria.getAgent())) {
            readCoordinateRegion(criteria, source);

            final String searchType = source.getString("search_type");
            // Dispatches on the "search_type" values written by buildGsonParams. "NONE" or a
            // missing value falls back to the city, ZIP and address parameters.
            if ("DRAW".equals(searchType)) {
                readGeoBounds(criteria, source);
            } else if ("SEARCH_ITEM".equalsIgnoreCase(searchType)) {
                readSearchItem(criteria, source);
            } else {
                readLocationFields(criteria, source);
            }

            // Read last, so a stored center point overrides the search type chosen by the steps
            // above.
            readCenterPoint(criteria, source);
        }
    }

    private static void readLocationFields(FilterCriteria criteria, ParamSource source)
    {
        final String city = source.getString("city");
        final String zipCode = source.getString("zip_code");
        // City takes priority over ZIP code, and ZIP code over address; each switches the criteria
        // to list mode.
        if (!TextUtils.isEmpty(city)) {
            criteria.setLocationSearchCityOrZipCode(city);
            criteria.setSearchType(HomeOptions.SearchType.REGION_LIST);
            criteria.setMapSearchMode(false);
        } else if (!TextUtils.isEmpty(zipCode)) {
            criteria.setLocationSearchCityOrZipCode(zipCode);
            criteria.setSearchType(HomeOptions.SearchType.REGION_LIST);
            criteria.setMapSearchMode(false);
        } else {
            final String address = source.getString("address");
            if (!TextUtils.isEmpty(address)) {
                criteria.setLocationSearchAddress(address);
                criteria.setSearchType(HomeOptions.SearchType.LIST);
                criteria.setMapSearchMode(false);
                // An address search forces filters on and resets status to the account's default
                // status options (or null when there are none). It also clears property types and
                // marks the search item as FILTER.
                criteria.setBooleanField("all_with_search", true);
                final ArrayList<OptionItem> status = AccountUtils.hasDefaultStatusOptions() ?
                                                     AccountUtils.getDefaultStatusOptions() :
                                                     null;
                criteria.setOptionItems(PropertyField.PROPERTY_STATUS, status);
                criteria.setOptionItems(PropertyField.PROPERTY_TYPE, null);
                MraSearchItem item = MraSearchItem.mraSearchItemFromType(HomeOptions.SearchItem.FILTER);
                criteria.setSearchItem(item);
            }
        }
    }

    private static void readCenterPoint(FilterCriteria criteria, ParamSource source)
    {
        final double latitude = source.getDouble("center_lat", 0.0);
        final double longitude = source.getDouble("center_lon", 0.0);
        // A center of exactly (0.0, 0.0) is treated as absent.
        if (latitude != 0.0 || longitude != 0.0) {
            criteria.setMapCenter(latitude, longitude);
            criteria.setSearchType(HomeOptions.SearchType.REGION_MAP);
        }
    }

    private static void readCoordinateRegion(FilterCriteria criteria, ParamSource source)
    {
        final double ltmn = source.getDouble("ltmn", 0.0);
        final double lnmn = source.getDouble("lnmn", 0.0);
        final double ltmx = source.getDouble("ltmx", 0.0);
        final double lnmx = source.getDouble("lnmx", 0.0);

        // Both spans must be non-zero. For example, a latitude span from 40.0 to 40.5 with both
        // longitudes equal is ignored.
        if (ltmx - ltmn != 0.0 && lnmx - lnmn != 0.0) {
            CoordinateRegionMinMax region = new CoordinateRegionMinMax(ltmn, lnmn, ltmx, lnmx);
            criteria.setSearchRegion(region);
            // Setting the flag makes addRegionParams write this region back out on the next
            // request.
            criteria.setBooleanField("mraEnableZoomLevelEnhancements", true);
        }
    }

    private static void readUidList(FilterCriteria criteria, ParamSource source)
    {
        // Only the exact "uid[]" key is checked, without readStringList's fallbacks; a missing or
        // empty list leaves the criteria unchanged.
        final List<String> uids = source.getStringList("uid[]");
        if (uids != null && !uids.isEmpty()) {
            // The criteria's uid list is replaced with the read values, and the search becomes a
            // list-mode LISTING search.
            dev.jaldalix.ktx.CollectionKtKt.replaceWith(criteria.getPropertyUids(), uids);
            criteria.setSearchType(HomeOptions.SearchType.LIST);
            criteria.setMapSearchMode(false);
            MraSearchItem item = MraSearchItem.mraSearchItemFromType(HomeOptions.SearchItem.LISTING);
            criteria.setSearchItem(item);
        }
    }

    public static void readSearchItem(FilterCriteria criteria, ParamSource source)
    {
        String searchType = source.getNestedString("search_item", "type");
        // Nothing happens without a non-empty type, including when the "search_item" section is
        // missing and getNestedString returns null.
        if (searchType != null && !TextUtils.isEmpty(searchType)) {
            MraSearchItem item = new MraSearchItem(searchType);
            item.setDisplayString(source.getNestedString("search_item", "display"));
            String metadata = source.getNestedString("search_item", "metadata");
            if (metadata != null) {
                item.setMetadata(MapJsonKt.toMapFromJson(metadata));
            }
            switch (HomeOptions.SearchItem.fromString(searchType)) {
            case LISTING:
                String mls = source.getNestedString("search_item", "mls");
                // "mls" is preferred, and "q" is the fallback, for the listing number.
                if (TextUtils.isEmpty(mls)) {
                    mls = source.getNestedString("search_item", "q");
                }
                if (!TextUtils.isEmpty(mls)) {
                    item.setMlsNumber(mls);
                    criteria.setMlsNumber(mls);
                    criteria.setSearchType(HomeOptions.SearchType.LIST);
                    criteria.setMapSearchMode(false);
                    String mlsId = source.getNestedString("search_item", "mlsId");
                    // A malformed id prints a stack trace and leaves the MLS id unset, while the
                    // MLS number set above is kept.
                    if (mlsId != null && !mlsId.isEmpty()) {
                        try {
                            item.setMlsId(Integer.parseInt(mlsId));
                            criteria.setMlsId(item.getMlsId());
                        } catch (NumberFormatException nfe) {
                            nfe.printStackTrace();
                        }
                    }
                }
                break;
            case FILTER:
                // FILTER items force filters on and then continue into the SERVER_AREA handling.
                criteria.setBooleanField("all_with_search", true);
                // fall through to server area...
            case SERVER_AREA:
                final String query = source.getNestedString("search_item", "q");
                if (!TextUtils.isEmpty(query)) {
                    item.setQuery(query);
                    // The query text is stored as the MLS number, so later calls treat the search
                    // as non-general unless it is a server-area item.
                    criteria.setMlsNumber(query);
                    criteria.setSearchType(HomeOptions.SearchType.LIST);
                    criteria.setMapSearchMode(false);
                }
                break;
            case CENTER_AT:
                String lat = source.getNestedString("search_item", "lt");
                String lon = source.getNestedString("search_item", "ln");
                if (lat != null && !lat.isEmpty() && lon != null && !lon.isEmpty()) {
                    try {
                        item.setLatitude(Double.parseDouble(lat));
                        item.setLongitude(Double.parseDouble(lon));
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                        item.setLatitude(0.0);
                        item.setLongitude(0.0);
                    }
                }
                break;
            case BOUNDED_SEARCH:
                item.setUrl(source.getNestedString("search_item", "url"));
                String icon = source.getNestedString("search_item", "icon");
                if (!TextUtils.isEmpty(icon)) {
                    if ("SCHOOL".equalsIgnoreCase(icon)) {
                        item.setSchoolDistrict(true);
                    } else if ("HOOD".equalsIgnoreCase(icon)) {
                        item.setNeighborhood(true);
                    }
                }
                // Bounded searches turn on the zoom-enhancement flag, so geo_bounds and the region
                // are sent on later requests.
                criteria.setBoundedSearch(true);
                criteria.setBooleanField("mraEnableZoomLevelEnhancements", true);
                break;
            default:
                // Types not handled above return without storing the item or the title on the
                // criteria.
                return;
            }
            criteria.setSearchItem(item);
            criteria.setSearchTitle(item.getSearchTitle());
        }
    }

    private static void readSortOrder(FilterCriteria criteria, ParamSource source)
    {
        String sortOpt = source.getString("sort_by");
        if (sortOpt != null) {
            SortField.SortOrder sortOrder = SortField.SortOrder.ASCENDING;
            // The order suffix is split off and the rest names the field; for example, "sqft_asc"
            // gives "sqft_" ascending and "price_desc" gives "price_" descending.
            if (sortOpt.endsWith("asc")) {
                sortOpt = sortOpt.substring(0, sortOpt.length() - 3);
                sortOrder = SortField.SortOrder.ASCENDING;
            } else if (sortOpt.endsWith("desc")) {
                sortOpt = sortOpt.substring(0, sortOpt.length() - 4);
                sortOrder = SortField.SortOrder.DESCENDING;
            } else {
                // No ascending / descending specified with sort field.  Use default.
                sortOrder = SortField.SortOrder.ASCENDING;
            }
            // An unrecognized field prefix, or the empty string JsonParamSource returns for a
            // missing key, adds no sort field.
            switch (sortOpt) {
            case "date_":
                criteria.addSortField(PropertyField.LISTING_DATE.getName(), sortOrder);
                break;
            case "price_":
                criteria.addSortField(PropertyField.PRICE.getName(), sortOrder);
                break;
            case "sqft_":
                criteria.addSortField(PropertyField.SQR_FOOTAGE.getName(), sortOrder);
                break;
            default:
                break;
            }
        }
    }

    private static void readGeoBounds(FilterCriteria criteria, ParamSource source)
    {
        String bounds = source.getString("geo_bounds");
        if (!TextUtils.isEmpty(bounds)) {
            // The raw GeoJSON is kept for re-sending, and its parsed polygons are added for
            // display.
            criteria.setGeoJsonData(bounds);
            criteria.addMapPolygons(GeoJsonCodec.parseGeoJson(bounds));
            // Clearing the bounded flag makes buildGsonParams send this search as "DRAW" again
            // when no search item is set.
            criteria.setBoundedSearch(false);
        }
    }
}
