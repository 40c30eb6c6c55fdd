package com.aldevex.util;

import com.aldevex.config.BrandConfig;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Market-dependent behaviour, read from the brand's market settings.
 */
public final class FeatureFlags {
    /**
     * Two-letter codes of the Canadian provinces and territories.
     */
    private static final List<String> CANADIAN_PROVINCES = Arrays.asList(
            "AB", "BC", "MB", "NB", "NL", "NS", "NT", "NU", "ON", "PE", "QC", "SK", "YT");

    private FeatureFlags() {
    }

    private static List<String> marketStates() {
        List<String> states = BrandConfig.getInstance().getStringList("mraMarketValidStateList");
        // A missing list counts as empty.
        return states != null ? states : Collections.<String>emptyList();
    }

    /**
     * @return true when the brand's market lies in Canada (its valid states are provinces)
     */
    public static boolean isCanadaMarket() {
        // One province among the valid states is enough: ["ON", "NY"] counts as Canada.
        return !Collections.disjoint(marketStates(), CANADIAN_PROVINCES);
    }

    /**
     * @param addressParts the words of a formatted address
     * @return true when the address lies in one of the market's states (any address without a state list)
     */
    public static boolean isSupportedAddress(List<String> addressParts) {
        List<String> states = marketStates();
        // Words match whole and case-sensitively: "ON," does not match "ON". An empty state list
        // accepts every address.
        return states.isEmpty() || !Collections.disjoint(addressParts, states);
    }
}
