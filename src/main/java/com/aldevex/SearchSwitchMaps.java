/*
 * Lookup tables that turn PropertyField and SearchFieldType values into small case numbers for
 * switch statements. Each array is sized to the enum's values().length and indexed by ordinal(),
 * and the static block fills it with a case number starting from 1. Any constant that is not
 * listed keeps the default 0, which can match no numbered case. Because the arrays are filled by
 * ordinal when the class loads, reordering enum constants is harmless. A newly added constant
 * falls into the 0 slot until a line for it is added here.
 */
package com.aldevex;

import com.aldevex.search.PropertyField;
import com.aldevex.search.SearchFieldType;

/**
 * Lookup tables mapping the search enums to switch cases.
 */
public final class SearchSwitchMaps {

    /**
     * Example: PropertyField.PRICE maps to 7, so a switch on this table's entry reaches case 7 for
     * price.
     */
    public static final int[] $SwitchMap$com$aldevex$search$PropertyField = new int[PropertyField.values().length];
    /**
     * There are four SearchFieldType tables. The first two give the same numbers, as do the last
     * two, but the two pairs order the constants differently.
     */
    public static final int[] $SwitchMap$com$aldevex$search$SearchFieldType;
    public static final int[] $SwitchMap$com$aldevex$search$SearchFieldType$;
    public static final int[] $SwitchMap$com$aldevex$search$SearchFieldType$$;
    public static final int[] $SwitchMap$com$aldevex$search$SearchFieldType$$$;

    static {
        // This table assigns case numbers 1 to 17 here; any other PropertyField constant reads 0.
        $SwitchMap$com$aldevex$search$PropertyField[PropertyField.AVAILABLE_ON.ordinal()] = 1;
        $SwitchMap$com$aldevex$search$PropertyField[PropertyField.FAVORITE.ordinal()] = 2;
        $SwitchMap$com$aldevex$search$PropertyField[PropertyField.FEATURED.ordinal()] = 3;
        $SwitchMap$com$aldevex$search$PropertyField[PropertyField.HIDDEN_LISTING.ordinal()] = 4;
        $SwitchMap$com$aldevex$search$PropertyField[PropertyField.OPEN_HOUSE.ordinal()] = 5;
        $SwitchMap$com$aldevex$search$PropertyField[PropertyField.CONTINGENCY.ordinal()] = 6;
        $SwitchMap$com$aldevex$search$PropertyField[PropertyField.PRICE.ordinal()] = 7;
        $SwitchMap$com$aldevex$search$PropertyField[PropertyField.RENT.ordinal()] = 8;
        $SwitchMap$com$aldevex$search$PropertyField[PropertyField.SQR_FOOTAGE.ordinal()] = 9;
        $SwitchMap$com$aldevex$search$PropertyField[PropertyField.YEAR_BUILT.ordinal()] = 10;
        $SwitchMap$com$aldevex$search$PropertyField[PropertyField.BEDROOMS.ordinal()] = 11;
        $SwitchMap$com$aldevex$search$PropertyField[PropertyField.BATHROOMS.ordinal()] = 12;
        $SwitchMap$com$aldevex$search$PropertyField[PropertyField.PROPERTY_STATUS.ordinal()] = 13;
        $SwitchMap$com$aldevex$search$PropertyField[PropertyField.PROPERTY_TYPE.ordinal()] = 14;
        $SwitchMap$com$aldevex$search$PropertyField[PropertyField.LISTING_DATE.ordinal()] = 15;
        $SwitchMap$com$aldevex$search$PropertyField[PropertyField.OPEN_HOUSE_TYPE.ordinal()] = 16;
        $SwitchMap$com$aldevex$search$PropertyField[PropertyField.MLS_ID.ordinal()] = 17;
        // Created inside the static block, after the PropertyField table, so the final field is
        // assigned exactly once.
        $SwitchMap$com$aldevex$search$SearchFieldType = new int[SearchFieldType.values().length];
        // The local variables type to type5 let the later tables reuse the same six constants.
        SearchFieldType type = SearchFieldType.CHECKBOX;
        // Ordering here: CHECKBOX 1, DATE 2, MIN_RANGE 3, MAX_RANGE 4, MIN_MAX_RANGE 5,
        // OPTION_LIST 6.
        $SwitchMap$com$aldevex$search$SearchFieldType[type.ordinal()] = 1;
        SearchFieldType type1 = SearchFieldType.DATE;
        $SwitchMap$com$aldevex$search$SearchFieldType[type1.ordinal()] = 2;
        SearchFieldType type2 = SearchFieldType.MIN_RANGE;
        $SwitchMap$com$aldevex$search$SearchFieldType[type2.ordinal()] = 3;
        SearchFieldType type3 = SearchFieldType.MAX_RANGE;
        $SwitchMap$com$aldevex$search$SearchFieldType[type3.ordinal()] = 4;
        SearchFieldType type4 = SearchFieldType.MIN_MAX_RANGE;
        $SwitchMap$com$aldevex$search$SearchFieldType[type4.ordinal()] = 5;
        SearchFieldType type5 = SearchFieldType.OPTION_LIST;
        $SwitchMap$com$aldevex$search$SearchFieldType[type5.ordinal()] = 6;
        // Same numbering as the previous table.
        $SwitchMap$com$aldevex$search$SearchFieldType$ = new int[SearchFieldType.values().length];
        $SwitchMap$com$aldevex$search$SearchFieldType$[type.ordinal()] = 1;
        $SwitchMap$com$aldevex$search$SearchFieldType$[type1.ordinal()] = 2;
        $SwitchMap$com$aldevex$search$SearchFieldType$[type2.ordinal()] = 3;
        $SwitchMap$com$aldevex$search$SearchFieldType$[type3.ordinal()] = 4;
        $SwitchMap$com$aldevex$search$SearchFieldType$[type4.ordinal()] = 5;
        $SwitchMap$com$aldevex$search$SearchFieldType$[type5.ordinal()] = 6;
        // In this table DATE moves to 5 and the range types shift down one: CHECKBOX 1, MIN_RANGE
        // 2, MAX_RANGE 3, MIN_MAX_RANGE 4, DATE 5, OPTION_LIST 6.
        $SwitchMap$com$aldevex$search$SearchFieldType$$ = new int[SearchFieldType.values().length];
        $SwitchMap$com$aldevex$search$SearchFieldType$$[type.ordinal()] = 1;
        $SwitchMap$com$aldevex$search$SearchFieldType$$[type2.ordinal()] = 2;
        $SwitchMap$com$aldevex$search$SearchFieldType$$[type3.ordinal()] = 3;
        $SwitchMap$com$aldevex$search$SearchFieldType$$[type4.ordinal()] = 4;
        // DATE gets 5 here, not 2 as in the first two tables, so a case number means a different
        // type depending on which table is read.
        $SwitchMap$com$aldevex$search$SearchFieldType$$[type1.ordinal()] = 5;
        $SwitchMap$com$aldevex$search$SearchFieldType$$[type5.ordinal()] = 6;
        // Same numbering as the third table.
        $SwitchMap$com$aldevex$search$SearchFieldType$$$ = new int[SearchFieldType.values().length];
        $SwitchMap$com$aldevex$search$SearchFieldType$$$[type.ordinal()] = 1;
        $SwitchMap$com$aldevex$search$SearchFieldType$$$[type2.ordinal()] = 2;
        $SwitchMap$com$aldevex$search$SearchFieldType$$$[type3.ordinal()] = 3;
        $SwitchMap$com$aldevex$search$SearchFieldType$$$[type4.ordinal()] = 4;
        $SwitchMap$com$aldevex$search$SearchFieldType$$$[type1.ordinal()] = 5;
        $SwitchMap$com$aldevex$search$SearchFieldType$$$[type5.ordinal()] = 6;
    }
}
