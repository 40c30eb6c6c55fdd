/*
 * Table indexed by HomeOptions.SearchItem ordinal. BOUNDED_SEARCH maps to 1, SERVER_AREA maps to
 * 2, and every other constant stays 0.
 */
package com.aldevex.util;

import com.aldevex.search.HomeOptions;

public final class SearchItemSwitchMap {
    public static final int[] $SwitchMap$com$aldevex$search$HomeOptions$SearchItem = new int[HomeOptions.SearchItem.values().length];

    static {
        $SwitchMap$com$aldevex$search$HomeOptions$SearchItem[HomeOptions.SearchItem.BOUNDED_SEARCH.ordinal()] = 1;
        $SwitchMap$com$aldevex$search$HomeOptions$SearchItem[HomeOptions.SearchItem.SERVER_AREA.ordinal()] = 2;
    }
}
