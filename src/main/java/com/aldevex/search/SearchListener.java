package com.aldevex.search;

import com.aldevex.FilterCriteria;

import java.util.List;

/**
 * Told how a listing search (web or offline database) goes.
 */
public interface SearchListener {
    /**
     * Called before any result arrives.
     */
    void onSearchStarted(FilterCriteria criteria);

    /**
     * Filters the raw results before they are kept; returns the results to keep.
     */
    List<HomeAnnotation> onFilterResults(FilterCriteria criteria, List<HomeAnnotation> data, int totalResults);

    /**
     * Gets the list returned by onFilterResults. totalResults is the count passed to it.
     */
    void onSearchComplete(FilterCriteria criteria, List<HomeAnnotation> data, int totalResults);

    void onSearchError(FilterCriteria criteria, Exception error);

    /**
     * The search ended without results: cancelled, or over the result limit.
     */
    void onSearchFinished(FilterCriteria criteria);
}
