/*
 * Turns an autocomplete response stream into a list of MraSearchItem. parse reads the whole stream
 * as text and maps each entry of the "results" array through parseItem. It then appends an
 * optional "dismiss_action" entry flagged as the dismiss item, so that entry is always the last
 * one in the list. Any JSONException from the root, the array or an element stops the whole parse
 * and yields null rather than a partial list.
 */
package com.aldevex.apis.autocomplete

import com.aldevex.apis.ApiManager
import com.aldevex.apis.MraSearchItem
import com.aldevex.http.ResponseParser
import com.aldevex.models.ApiTypeResultList
import com.aldevex.search.HomeOptions
import java.io.InputStream
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

class AutoCompleteResultParser : ResponseParser<ApiTypeResultList<MraSearchItem>> {

    override fun parse(stream: InputStream): ApiTypeResultList<MraSearchItem>? {
        try {
            val items = ArrayList<MraSearchItem>()
            val json = ApiManager.readStream(stream)
            val root = JSONObject(json)
            val results = root.getJSONArray("results")
            val resultLength = results.length()
            for (i in 0 until resultLength) {
                // getJSONObject throws for an element that is not an object, which ends the whole
                // parse through the catch below.
                val nextResult = results.getJSONObject(i)
                val item = parseItem(nextResult)
                if (item != null) {
                    items.add(item)
                }
            }

            // look for a result that we are to display
            if (root.has("dismiss_action")) {
                // optJSONObject returns null when the key holds a non-object value; parseItem then
                // returns null and nothing is added.
                val dismiss = root.optJSONObject("dismiss_action")
                val item = parseItem(dismiss)
                if (item != null) {
                    item.dismissItem = true
                    items.add(item)
                }
            }

            return ApiTypeResultList<MraSearchItem>(items)
        }
        catch (ex: JSONException) {
            Timber.e("Error converting JSON to AutoComplete List", ex)
            return null
        }
    }


    /**
     * Returns null only for a null input. Missing fields fall back to org.json's opt defaults
     * instead of throwing, so even a sparse object yields an item.
     */
    private fun parseItem(next: JSONObject?): MraSearchItem? {
        if (next == null) {
            return null
        }
        val type = next.optString("type")
        val searchItemType = HomeOptions.SearchItem.fromString(type)
        // The numeric "mlsId" feeds mlsId, while the string "mls" feeds mlsNumber.
        val popularAreaId = next.optInt("mlsId")
        val searchRegion = next.optString("mls")
        val query = next.optString("display") // display name
        val status = next.optString("status")
        val url = next.optString("url")
        val filters = next.optString("q")
        val listingUrl = next.optString("listingUrl")
        // Both flags read the same "icon" field, so at most one of them can be true.
        val isHood = "HOOD" == next.optString("icon")
        val isSchool = "SCHOOL" == next.optString("icon")

        val item = MraSearchItem(
                type = searchItemType,
                status = status,
                displayString = query,
                query = filters,
                listingUrl = listingUrl,
                mlsNumber = searchRegion,
                url = url,
                mlsId = popularAreaId,
                isNeighborhood = isHood,
                isSchoolDistrict = isSchool)

        // read and set geo-coordinates
        item.latitude = next.optDouble("lt")
        // optDouble gives NaN when "lt" or "ln" is absent or not numeric, so an item without
        // coordinates carries NaN rather than 0.
        item.longitude = next.optDouble("ln")
        return item
    }

    companion object
}
