/*
 * Orders home annotations by price, lowest first, or highest first when the sort order is
 * DESCENDING; equal prices compare as 0. Null annotations count as lower than any price, so they
 * lead an ascending sort and trail a descending one.
 */
package com.aldevex.util.comparators;

import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.SortField;

import java.util.Comparator;

public class NumericComparator implements Comparator<HomeAnnotation>
{
    protected boolean descending;

    public NumericComparator(SortField.SortOrder sortOrder)
    {
        descending = sortOrder == SortField.SortOrder.DESCENDING;
    }

    @Override
    public int compare(HomeAnnotation lhs, HomeAnnotation rhs)
    {
            if (lhs == null && rhs == null)
            {
                return 0;
            }

            if (lhs == null)
            {
                return (!descending) ? -1 : 1;
            }
            else if (rhs == null)
            {
                return (descending) ? -1 : 1;
            }

            // Prices are compared with < and > rather than by subtraction, so extreme int values
            // cannot overflow into a wrong sign.
            int lval = lhs.getPrice();
            int rval = rhs.getPrice();

            if (lval < rval)
            {
                return (!descending) ? -1 : 1;
            }

            if (lval > rval)
            {
                return (descending) ? -1 : 1;
            }

            return 0;
    }
}
