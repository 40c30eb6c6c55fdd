package com.aldevex.search;

/**
 * Names the search criteria row kinds; it has no string lookup.
 */
public enum SearchCriteriaRowType
{
    AutofillTextRow,
    CheckedRow,
    DateRow,
    DefaultRow,
    SpinnerRow,
    ToggleRow,
    MultiSelectRow,
    SliderRow,
    ToggleSwitch
}
