/*
 * An event that carries one of two kinds of payload: a home annotation with an optional index, or
 * a filter criteria. Which fields are set depends on the constructor that built it, so readers
 * should check getType before reading the payload.
 */
package com.aldevex.events;

import com.aldevex.FilterCriteria;
import com.aldevex.search.HomeAnnotation;

public class AnnotationEvent {

    private HomeAnnotation annotation;
    private int index;
    private FilterCriteria criteria;
    private Type type;

    /**
     * Uses -1 as the index, meaning no position was given.
     */
    public AnnotationEvent(Type type, HomeAnnotation annotation) {
        this(type, annotation, -1);
    }

    public HomeAnnotation getAnnotation() {
        return this.annotation;
    }

    public int getIndex() {
        return this.index;
    }

    public FilterCriteria getCriteria() {
        return this.criteria;
    }

    public Type getType() {
        return this.type;
    }

    /**
     * Leaves criteria null.
     */
    public AnnotationEvent(Type type, HomeAnnotation annotation, int index) {
        this.type = type;
        this.index = index;
        this.annotation = annotation;
    }

    /**
     * Defaults the type to ListingIds.
     */
    public AnnotationEvent(FilterCriteria criteria) {
        this(Type.ListingIds, criteria);
    }

    /**
     * Leaves annotation null and index at 0, not -1, so getIndex does not mark "no position" for
     * events built from criteria.
     */
    public AnnotationEvent(Type type, FilterCriteria criteria) {
        this.criteria = criteria;
        this.type = type;
    }

    public enum Type {
        DeepLink,
        ListingIds,
        SavedSearch,
        MortgageCalculator,
        UpdateMarker,
        Selected,
        SelectedFavorite
    }
}
