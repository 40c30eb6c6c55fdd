/*
 * Builds FilterCriteria for the app's named searches: saved, hidden, cart, agent, my-listings and
 * saved-search listings. Each create method first asks getCategoryCriteria for a matching entry in
 * the brand's search category list, which fills field values, sort order, search type and map mode
 * from that config. When no entry matches, it builds hard-coded defaults instead. The method then
 * applies its own per-call values, such as flags, agent, titles and property ids, on top of either
 * result. resetCriteria builds the all-listings GPS map search that serves as a clean slate.
 */
package com.aldevex.search;

import android.os.Bundle;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.StringIds;
import com.aldevex.config.BrandConfig;
import com.aldevex.models.RosterAgent;

import dev.jaldalix.ktx.CollectionKtKt;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SearchCriteriaFactory {

    /**
     * Picks the option list for a search field. Property status and type use brand-wide lists,
     * matched case-insensitively by field name. Any other field takes the list stored in its
     * search field bundle and falls back to HomeOptions when the bundle has none, so the bundle
     * must be non-null on that path.
     */
    public static OptionList getOptionList(BrandConfig brandConfig, String fieldName, Bundle searchFieldBundle) {
        OptionList optionList;

        if (PropertyField.PROPERTY_STATUS.getName().equalsIgnoreCase(fieldName)) {
            optionList = brandConfig.getOptionList("mraFilterPropertyStatusList");

        } else if (PropertyField.PROPERTY_TYPE.getName().equalsIgnoreCase(fieldName)) {
            optionList = brandConfig.getOptionList("mraPropertyTypeList");

        } else {
            optionList = (OptionList) searchFieldBundle.getParcelable("optionList");
            if (optionList == null) {
                optionList = HomeOptions.getOptions(fieldName);
            }
        }

        return optionList;
    }

    /**
     * Returns null for an empty name or when no configured category has that name,
     * case-insensitively; the create methods below treat null as the signal to use their own
     * defaults.
     */
    public static FilterCriteria getCategoryCriteria(String categoryName) {
        FilterCriteria criteria = null;

        if (TextUtils.isEmpty(categoryName))
            return null;

        BrandConfig brandConfig = BrandConfig.getInstance();
        ArrayList<Bundle> searchCategoryList = brandConfig.getParcelableList("mraSearchCategoryList");
        if (searchCategoryList != null) {
            // The loop does not stop at a match, so if several entries share the name, a fresh
            // criteria is built for each and the last one is returned.
            for (Bundle categoryConfig : searchCategoryList) {
                if (categoryName.equalsIgnoreCase(categoryConfig.getString("categoryName"))) {
                    criteria = new FilterCriteria();
                    criteria.setSearchCategory(categoryName);

                    criteria.setHideButtonBar(categoryConfig.getBoolean("hideButtonBar"));

                    // If the config has a max results element, use that, otherwise keep the default result size.
                    if (categoryConfig.containsKey("maxResults")) {
                        criteria.setSearchResultsSize(categoryConfig.getInt("maxResults"));
                    }

                    ArrayList<Bundle> fieldList = categoryConfig.getParcelableArrayList("searchFieldValueList");
                    applyFieldValues(criteria, fieldList);

                    String sortValue = categoryConfig.getString("listSort");
                    applySort(criteria, sortValue);

                    // Set the search type (GPS, RegionList or RegionMap, LastMap, etc)
                    String searchType = categoryConfig.getString("searchType");
                    // parseSearchType never returns null and falls back to GPS, so the switch
                    // below always has a value; for example "RegionList" gives REGION_LIST with
                    // map mode off, while a missing type gives GPS with map mode on.
                    HomeOptions.SearchType type = parseSearchType(searchType);
                    criteria.setSearchType(type);

                    // Set the map mode for map type searches
                    switch (type) {
                        case GPS:
                        case LAST_MAP:
                        case REGION_MAP:
                            criteria.setMapSearchMode(true);
                            break;
                        default:
                            criteria.setMapSearchMode(false);
                    }
                }
            }
        }

        return criteria;
    }

    /**
     * Looks up the "Saved Listings" category but always labels the result "Saved Homes"; the
     * favorite flag is set on both the configured and the default path.
     */
    public static FilterCriteria createSavedListingsCriteria() {
        FilterCriteria filterCriteria = getCategoryCriteria("Saved Listings");
        if (filterCriteria == null) {
            filterCriteria = new FilterCriteria();
            filterCriteria.setSearchType(HomeOptions.SearchType.REGION_LIST);

            int maxResults = BrandConfig.getInstance().getInt("mraPropertyMapMaxFavoritePlaces");
            // A configured maximum below 1 counts as unset, so the search service's favorite limit
            // is used; for example 0 falls back, while 50 is kept.
            filterCriteria.setSearchResultsSize(maxResults < 1 ? SearchService.getMaxFavoritePlaces() : maxResults);

            filterCriteria.setMapSearchMode(false);
            filterCriteria.setOptionItems(PropertyField.PROPERTY_STATUS, null);
            filterCriteria.setOptionItems(PropertyField.PROPERTY_TYPE, null);
            filterCriteria.setPropertyFlag(PropertyField.CONTINGENCY, true);
        }
        filterCriteria.setPropertyFlag(PropertyField.FAVORITE, true);

        filterCriteria.setSearchCategory("Saved Homes");
        filterCriteria.setSearchTitle("Saved Homes");

        return filterCriteria;
    }

    /**
     * Restricts the search to the given ids and uses the cart name as title and category. The
     * result size equals the id count, so three ids give a size of 3, and null clears the ids and
     * gives 0.
     */
    public static FilterCriteria createCartCriteria(String cartName, List<String> favoritePropertyIds) {
        FilterCriteria filterCriteria = getCategoryCriteria("My Cart");
        if (filterCriteria == null) {
            filterCriteria = new FilterCriteria();
            filterCriteria.setOptionItems(PropertyField.PROPERTY_STATUS, null);
            filterCriteria.setOptionItems(PropertyField.PROPERTY_TYPE, null);
            filterCriteria.setPropertyFlag(PropertyField.CONTINGENCY, true);
            filterCriteria.setSearchType(HomeOptions.SearchType.REGION_LIST);
            filterCriteria.setMapSearchMode(false);
        }

        filterCriteria.setSearchCategory(cartName);
        filterCriteria.setSearchTitle(cartName);

        if (favoritePropertyIds == null) {
            filterCriteria.getPropertyUids().clear();
        } else {
            CollectionKtKt.replaceWith(filterCriteria.getPropertyUids(), favoritePropertyIds);
        }

        filterCriteria.setSearchResultsSize(favoritePropertyIds != null ? favoritePropertyIds.size() : 0);

        return filterCriteria;
    }

    /**
     * Hidden listings default to a plain LIST search sized by the hidden-places setting, or below
     * 1 by the service's filtered-places limit; the hidden flag is set on either path.
     */
    public static FilterCriteria createHiddenListingsCriteria() {
        FilterCriteria filterCriteria = getCategoryCriteria("Hidden Listings");
        if (filterCriteria == null) {
            filterCriteria = new FilterCriteria();
            filterCriteria.setSearchType(HomeOptions.SearchType.LIST);

            int maxResults = BrandConfig.getInstance().getInt("mraPropertyMapMaxHiddenPlaces");
            filterCriteria.setSearchResultsSize(maxResults < 1 ? SearchService.getMaxFilteredPlaces() : maxResults);

            filterCriteria.setMapSearchMode(false);
            filterCriteria.setOptionItems(PropertyField.PROPERTY_STATUS, null);
            filterCriteria.setOptionItems(PropertyField.PROPERTY_TYPE, null);
            filterCriteria.setPropertyFlag(PropertyField.CONTINGENCY, true);
        }
        filterCriteria.setPropertyFlag(PropertyField.HIDDEN_LISTING, true);

        filterCriteria.setSearchCategory("Hidden Homes");
        filterCriteria.setSearchTitle("Hidden Homes");
        return filterCriteria;
    }

    /**
     * Build properly configured filter criteria from a given RosterAgent object.
     * @param agent
     * @return a new instance of FilterCriteria
     */
    public static FilterCriteria createAgentCriteria(RosterAgent agent) {
        // The agent must be non-null; its listings id becomes the agent filter and its first name
        // forms the title, so a first name X gives "X's Listings".
        return buildAgentListingsCriteria(agent.getAgentListingsId(), agent.getFirstName());
    }

    /**
     * Construct properly configured filter criteria for a search on agent listings, given the agents
     * id value.
     * @param agentId -- the agent identifier for the listing search
     * @param agentName -- the agent name to use as our search criteria as well
     * @return a new instance of FilterCriteria
     */
    private static FilterCriteria buildAgentListingsCriteria(String agentId, String agentName) {
        FilterCriteria filterCriteria = getCategoryCriteria("Agent's Listings");
        if (filterCriteria == null) {
            filterCriteria = new FilterCriteria();
            filterCriteria.setMapSearchMode(false);
            filterCriteria.setPropertyStatus(HomeOptions.PropertyStatus.ACTIVE);
            filterCriteria.setPropertyFlag(PropertyField.CONTINGENCY, true);
        }

        filterCriteria.setAgent(agentId);

        filterCriteria.setSearchCategory(agentName + "'s Listings");
        filterCriteria.setSearchTitle(agentName + "'s Listings");

        return filterCriteria;
    }

    /**
     * Unlike agent listings, the title and category here are the fixed text "My Listings",
     * whatever the agent id.
     */
    public static FilterCriteria createMyListingsCriteria(String agentId) {
        FilterCriteria criteria = getCategoryCriteria("My Listings");
        if (criteria == null) {
            criteria = new FilterCriteria();
            criteria.setPropertyStatus(HomeOptions.PropertyStatus.ACTIVE);
            criteria.setOptionItems(PropertyField.PROPERTY_TYPE, null);
            criteria.setPropertyFlag(PropertyField.CONTINGENCY, true);
            criteria.setSearchType(HomeOptions.SearchType.LIST);
            criteria.setMapSearchMode(false);
        }

        criteria.setAgent(agentId);

        criteria.setSearchCategory("My Listings");
        criteria.setSearchTitle("My Listings");
        return criteria;
    }

    /**
     * Handles ids the same way as createCartCriteria: the list replaces the criteria's ids, and
     * its size becomes the result size, or 0 when it is null.
     */
    public static FilterCriteria createSavedSearchCriteria(String searchTitle, List<String> propertyIdList) {
        FilterCriteria filterCriteria = getCategoryCriteria("Saved Searches");
        if (filterCriteria == null) {
            filterCriteria = new FilterCriteria();
            filterCriteria.setMapSearchMode(false);
            filterCriteria.setSearchType(HomeOptions.SearchType.LIST);
            filterCriteria.setOptionItems(PropertyField.PROPERTY_STATUS, null);
            filterCriteria.setOptionItems(PropertyField.PROPERTY_TYPE, null);
            filterCriteria.setPropertyFlag(PropertyField.CONTINGENCY, true);
        }

        filterCriteria.setSearchCategory(searchTitle);
        filterCriteria.setSearchTitle(searchTitle);

        if (propertyIdList == null) {
            filterCriteria.getPropertyUids().clear();
        } else {
            CollectionKtKt.replaceWith(filterCriteria.getPropertyUids(), propertyIdList);
        }

        filterCriteria.setSearchResultsSize(propertyIdList != null ? propertyIdList.size() : 0);

        return filterCriteria;
    }

    /**
     * Reset the search criteria clearing any and all search values.
     * @param oldCriteria -- if not null, the method will copy this instance
     *                    and clear the copy's values, returning the copy.
     */
    public static FilterCriteria resetCriteria(FilterCriteria oldCriteria) {
        FilterCriteria criteria;
        if (oldCriteria == null) {
            criteria = new FilterCriteria();
        } else {
            criteria = oldCriteria.copy();
        }

        // Clears searched values first, then explicitly empties the ids, MLS fields, saved-search
        // and agent filters and the favorite and hidden flags. A criteria built by any create
        // method above therefore loses every restriction those methods add.
        criteria.resetSearchFully();
        criteria.setSearchResultsSize(0);
        criteria.setMlsNumber("");
        criteria.getPropertyUids().clear();
        criteria.setSavedSearchId("");
        criteria.setAgent("");
        criteria.setMlsId(0);
        criteria.setPropertyFlag(PropertyField.FAVORITE, false);
        criteria.setPropertyFlag(PropertyField.HIDDEN_LISTING, false);
        // The reset state is a GPS map search titled with the localized all-listings string, which
        // also serves as its category.
        criteria.setSearchType(HomeOptions.SearchType.GPS);
        criteria.setMapSearchMode(true);

        String title = BaseApplication.getAppResources().getString(StringIds.allListingsTitle);

        criteria.setSearchTitle(title);
        criteria.setSearchCategory(title);

        return criteria;
    }

    /**
     * Copies each configured field value onto the criteria according to the field's type in the
     * brand config. A single fieldValue takes precedence over fieldValueList. Entries without a
     * name or value, fields unknown to the brand config, field types not handled below and values
     * of the wrong Java type for the field are all skipped without error.
     */
    protected static void applyFieldValues(FilterCriteria criteria, ArrayList<Bundle> fieldList) {
        BrandConfig brandConfig = BrandConfig.getInstance();
        if (fieldList != null) {
            for (Bundle fieldDef : fieldList) {
                String srcFieldName = fieldDef.getString("fieldName");
                Object srcFieldValue = fieldDef.get("fieldValue");
                if (srcFieldValue == null) {
                    srcFieldValue = fieldDef.get("fieldValueList");
                }

                if (srcFieldName != null && srcFieldValue != null) {
                    Bundle searchFieldBundle = brandConfig.getSearchFieldBundle(srcFieldName);
                    if (searchFieldBundle == null) {
                        continue;
                    }

                    SearchFieldType fieldType = brandConfig.getSearchFieldType(srcFieldName);
                    switch (fieldType) {
                        case CHECKBOX:
                            if (srcFieldValue instanceof Boolean) {
                                Boolean boolValue = (Boolean) srcFieldValue;
                                criteria.setBooleanField(srcFieldName, boolValue);
                            }
                            break;

                        case DATE:
                            if (srcFieldValue instanceof Long) {
                                Long longValue = (Long) srcFieldValue;
                                criteria.setDateField(srcFieldName, new Date(longValue));
                            }
                            break;

                        case MIN_RANGE:
                        case MAX_RANGE:
                        case MIN_MAX_RANGE:
                            // Map the configured min and max values to matching items of the field's option list.
                            if (srcFieldValue instanceof RangeValue) {
                                RangeValue rangeValue = (RangeValue) srcFieldValue;
                                OptionList optionList = (OptionList) searchFieldBundle.getParcelable("optionList");
                                if (optionList == null) {
                                    optionList = HomeOptions.getOptions(srcFieldName);
                                }

                                // Check the min option value
                                OptionItem min = optionList.findByNumericValue(rangeValue.getMin());

                                // Check the max value
                                OptionItem max = optionList.findByNumericValue(rangeValue.getMax());

                                // If we have some valid option matches, use those
                                if (min != null || max != null) {
                                    // Either end may be null here; for example, a min that matches
                                    // an option and a max that matches none give a range with only
                                    // its lower bound set.
                                    RangeValue searchValue = new RangeValue(min, max);
                                    criteria.setRangeValue(srcFieldName, searchValue);
                                }
                            }
                            break;

                        case OPTION_LIST:
                            OptionList optionList = getOptionList(brandConfig, srcFieldName, searchFieldBundle);
                            if (optionList != null) {
                                ArrayList<String> options = null;
                                // A list value is used as is and a single string is wrapped in a
                                // one-item list; any other type leaves options null and the field
                                // untouched.
                                if (srcFieldValue instanceof ArrayList) {
                                    options = (ArrayList<String>) srcFieldValue;
                                } else if (srcFieldValue instanceof String) {
                                    options = new ArrayList<>(1);
                                    options.add((String) srcFieldValue);
                                }

                                if (options != null) {
                                    ArrayList<OptionItem> optionItems = new ArrayList<>(options.size());
                                    for (String optionValue : options) {
                                        // Values without a matching option are dropped, so when
                                        // none match, the field is still set, with an empty list.
                                        OptionItem optionItem = optionList.findByValue(optionValue);
                                        if (optionItem != null) {
                                            optionItems.add(optionItem);
                                        }
                                    }
                                    criteria.setOptionItems(srcFieldName, optionItems);
                                }
                            }
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Adds at most one sort field from a config value. The literal "none", in any case, is passed
     * through as ascending. Otherwise a trailing "Descending" selects descending order, and the
     * field is the first PropertyField whose name begins the value; a field name alone or followed
     * by any other suffix sorts ascending. A value that begins with no field name adds no sort.
     */
    protected static void applySort(FilterCriteria criteria, String sortFieldName) {
        if (!TextUtils.isEmpty(sortFieldName)) {
            if (sortFieldName.equalsIgnoreCase("none")) {
                criteria.addSortField("none", SortField.SortOrder.ASCENDING);

            } else {
                SortField.SortOrder sortOrder = SortField.SortOrder.ASCENDING;
                if (sortFieldName.endsWith("Descending"))
                    sortOrder = SortField.SortOrder.DESCENDING;

                // Matching is by prefix, so if one field name is a prefix of another, the one
                // declared first in PropertyField wins.
                for (PropertyField field : PropertyField.values()) {
                    if (sortFieldName.startsWith(field.getName())) {
                        criteria.addSortField(field.getName(), sortOrder);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Maps the config text case-insensitively to a search type, so "regionmap" and "RegionMap"
     * both give REGION_MAP; an empty or unrecognised value falls through to the GPS default.
     */
    protected static HomeOptions.SearchType parseSearchType(String searchType) {
        if (!TextUtils.isEmpty(searchType)) {
            if (searchType.equalsIgnoreCase("GPS")) {
                return HomeOptions.SearchType.GPS;

            } else if (searchType.equalsIgnoreCase("LastMap")) {
                return HomeOptions.SearchType.LAST_MAP;

            } else if (searchType.equalsIgnoreCase("RegionList")) {
                return HomeOptions.SearchType.REGION_LIST;

            } else if (searchType.equalsIgnoreCase("RegionMap")) {
                return HomeOptions.SearchType.REGION_MAP;

            } else if (searchType.equalsIgnoreCase("List")) {
                return HomeOptions.SearchType.LIST;
            }
        }

        // Default to GPS based searching
        return HomeOptions.SearchType.GPS;
    }
}
