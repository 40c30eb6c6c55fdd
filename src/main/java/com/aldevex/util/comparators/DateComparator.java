/*
 * Orders home annotations by listing date, earliest first, unless the sort order is DESCENDING,
 * which reverses every result. A missing annotation, and then a missing date, each counts as
 * earlier than any real value, so nulls lead an ascending sort and trail a descending one. Two
 * nulls compare equal.
 */
package com.aldevex.util.comparators;

import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.SortField;

import java.util.Comparator;
import java.util.Date;

public class DateComparator implements Comparator<HomeAnnotation>
{
    protected boolean descending;

    public DateComparator(SortField.SortOrder sortOrder)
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

        Date ldate = lhs.getListingDate();
        Date rdate = rhs.getListingDate();

        if (ldate == null && rdate == null)
        {
            return 0;
        }

        if (ldate == null)
        {
            return (!descending) ? -1 : 1;
        }
        else if (rdate == null)
        {
            return (descending) ? -1 : 1;
        }

        // An earlier date against a later one returns -1 when ascending and 1 when descending;
        // identical instants fall through to 0.
        if (ldate.before(rdate))
        {
            return (!descending) ? -1 : 1;
        }
        else if (ldate.after(rdate))
        {
            return (descending) ? -1 : 1;
        }

        return 0;
    }
}
