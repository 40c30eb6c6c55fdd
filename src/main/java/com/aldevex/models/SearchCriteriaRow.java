/*
 * Describes one row of a search criteria list: a label, an optional key and count, a row type, and
 * settable options, limit, enabled flag and extras Bundle. Fields not passed to a constructor stay
 * at Java defaults: null, zero or false.
 */
package com.aldevex.models;

import android.os.Bundle;

import com.aldevex.search.SearchCriteriaRowType;

public class SearchCriteriaRow {
    private Bundle extras;
    private int count;
    private boolean enabled;
    private int limit;
    private String key;
    private String label;
    private SearchCriteriaRowType rowType;
    private String[] options;

    public SearchCriteriaRow(String l, String k, SearchCriteriaRowType rt) {
        label = l;
        key = k;
        rowType = rt;
    }

    public SearchCriteriaRow(String l, String k, int c, SearchCriteriaRowType rt) {
        label = l;
        key = k;
        count = c;
        rowType = rt;
    }

    /**
     * Leaves the key null and the count zero, for rows that need only a label and a type.
     */
    public SearchCriteriaRow(String l, SearchCriteriaRowType rt) {
        label = l;
        rowType = rt;
    }

    public Bundle getExtras() {
        return extras;
    }

    public SearchCriteriaRowType getRowType() {
        return rowType;
    }

    public int getCount() {
        return count;
    }

    public String getKey() {
        return key;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public String[] getOptions() {
        return options;
    }

    public int getLimit() {
        return limit;
    }

    public String getLabel() {
        return label;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setExtras(Bundle b) { extras = b; }

    public void setOptions(String[] optionList) {
        options = optionList;
    }

    public void setLimit(int l) {
        limit = l;
    }

    public void setEnabled(boolean e) {
        enabled = e;
    }
}
