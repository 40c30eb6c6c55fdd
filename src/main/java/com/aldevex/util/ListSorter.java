/*
 * Sorts a copy of the listings with a comparator chosen by the sort field's name, so the caller's
 * list is never reordered. getInstance creates the one shared sorter lazily under a lock. Price,
 * square footage, listing date and MLS comparators get the field's sort order. Status sorting
 * ignores that order and instead gets the values of the brand's "mraFilterPropertyStatusList"
 * options, read again on each sort.
 */
package com.aldevex.util;

import com.aldevex.config.BrandConfig;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;
import com.aldevex.search.PropertyField;
import com.aldevex.search.SortField;
import com.aldevex.util.comparators.DateComparator;
import com.aldevex.util.comparators.IntFieldComparator;
import com.aldevex.util.comparators.ListOrderComparator;
import com.aldevex.util.comparators.NumericComparator;
import com.aldevex.util.comparators.PreferredIdComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Sorts listings by a sort field: price, square footage, listing date, status (in the brand's
 * status list order) or MLS (the agent's default MLS first).
 */
public class ListSorter {
    private static ListSorter instance;

    public static synchronized ListSorter getInstance() {
        if (instance == null) {
            instance = new ListSorter();
        }
        return instance;
    }

    /**
     * @return a sorted copy of the listings (the listings as they are for an unknown field)
     */
    public List<HomeAnnotation> sort(List<HomeAnnotation> annotations, SortField sortField) {
        // A null list gives an empty result instead of throwing.
        List<HomeAnnotation> sorted = annotations != null ? new ArrayList<>(annotations) : new ArrayList<HomeAnnotation>();
        // A null sort field is handled like an unknown name: no comparator, so the copy comes back
        // in input order.
        Comparator<HomeAnnotation> comparator = sortField != null ? comparatorFor(sortField) : null;
        if (comparator != null) {
            // Collections.sort is stable, so listings the comparator finds equal keep their input
            // order.
            Collections.sort(sorted, comparator);
        }
        return sorted;
    }

    private Comparator<HomeAnnotation> comparatorFor(SortField sortField) {
        String name = sortField.getFieldName();
        SortField.SortOrder order = sortField.getSortOrder();
        // Names are compared with the constant's name as receiver, so a null field name matches
        // nothing and yields null.
        if (PropertyField.PRICE.getName().equals(name)) {
            return new NumericComparator(order);
        } else if (PropertyField.SQR_FOOTAGE.getName().equals(name)) {
            return new IntFieldComparator(order);
        } else if (PropertyField.LISTING_DATE.getName().equals(name)) {
            return new DateComparator(order);
        } else if (PropertyField.PROPERTY_STATUS.getName().equals(name)) {
            // The sort field's order is not used here; only the configured status sequence decides
            // the order.
            return new ListOrderComparator(statusOrder());
        } else if (PropertyField.MLS_ID.getName().equals(name)) {
            return new PreferredIdComparator(order);
        }
        return null;
    }

    /**
     * Missing option list gives an empty list; null items are skipped, so positions follow only
     * the non-null items.
     */
    private List<String> statusOrder() {
        List<String> order = new ArrayList<>();
        OptionList statuses = BrandConfig.getInstance().getOptionList("mraFilterPropertyStatusList");
        if (statuses != null) {
            for (int i = 0; i < statuses.size(); i++) {
                OptionItem item = statuses.getItem(i);
                if (item != null) {
                    order.add(item.getValue());
                }
            }
        }
        return order;
    }
}
