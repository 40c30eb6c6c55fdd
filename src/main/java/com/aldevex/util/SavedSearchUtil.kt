/*
 * Answers saved-search questions using brand configuration and filter state. The config checks
 * read the BrandConfig singleton on every call and cache nothing, so their results follow the
 * current configuration. showSavedSearches combines the two separate config checks: the flag plus
 * base url, and the nested saved-search bundle. The sort helper reorders a caller's list in place
 * by its value text.
 */
package com.aldevex.util

import android.os.Bundle
import android.text.TextUtils
import com.aldevex.FilterCriteria
import com.aldevex.config.BrandConfig
import com.aldevex.models.SavedSearch
import java.util.Collections
import java.util.Locale

object SavedSearchUtil {

    @JvmStatic
    fun isDefaultFilter(criteria: FilterCriteria): Boolean {
        // A filter counts as default only when none of these markers applies. It must not be
        // flagged as a saved search or carry a saved-search id, and it must not be empty, a
        // favorite or hidden listing. It must have no specific property uids and must not be in
        // either of the two agent listing categories.
        return !(criteria.isHomeSpotterSavedSearch
                || !TextUtils.isEmpty(criteria.savedSearchId)
                || criteria.isEmptyCriteria
                || criteria.isFavorite
                || criteria.isHiddenListing
                || !criteria.getPropertyUids().isEmpty()
                || "Agent's Listings" == criteria.searchCategory
                || "My Listings" == criteria.searchCategory)
    }

    @JvmStatic
    fun getSavedSearchListUrl(): String? {
        val bc = BrandConfig.getInstance()
        val search: Bundle? = bc.getBundle("mraSavedSearchInfo")
        // When the nested bundle exists, its listUrl wins even if that key is missing. In that
        // case null is returned rather than falling back to the base url.
        return if (search != null) search.getString("listUrl") else bc.getString("mraSavedSearchListBaseUrl")
    }

    @JvmStatic
    fun hasSavedSearchInfo(): Boolean {
        val bc = BrandConfig.getInstance()
        val search: Bundle? = bc.getBundle("mraSavedSearchInfo")
        // Stricter than getSavedSearchListUrl: the bundle must exist and also hold a non-empty
        // listUrl.
        return search != null && !TextUtils.isEmpty(search.getString("listUrl"))
    }

    @JvmStatic
    fun isSavedSearchesEnabled(): Boolean {
        val bc = BrandConfig.getInstance()
        // Both the button flag and a non-empty base url are required.
        return bc.getBoolean("mraFavoritesSavedSearchesButton") && !TextUtils.isEmpty(bc.getString("mraSavedSearchListBaseUrl"))
    }
    
    @JvmStatic
    fun showSavedSearches(): Boolean {
        return isSavedSearchesEnabled() || hasSavedSearchInfo()
    }

    // Sorts by value, case-insensitively; a missing value sorts as empty
    @JvmStatic
    fun sortSavedSearches(list: List<SavedSearch>) {
        // Collections.sort reorders the caller's list in place, so the list must be mutable at
        // runtime. The sort is stable, so entries whose lowercase values are equal keep their
        // relative order.
        Collections.sort(list) { search1, search2 ->
            (search1.value?.lowercase(Locale.getDefault()) ?: "").compareTo(search2.value?.lowercase(Locale.getDefault()) ?: "")
        }
    }
}
