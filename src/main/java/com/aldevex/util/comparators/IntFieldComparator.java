/*
 * Orders home annotations by square footage, smallest first, or largest first when the sort order
 * is DESCENDING. Null annotations count as smaller than any value, so they lead an ascending sort
 * and trail a descending one.
 */
package com.aldevex.util.comparators;

import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.SortField;

import java.util.Comparator;

public class IntFieldComparator implements Comparator<HomeAnnotation>
{
    protected boolean descending;

    public IntFieldComparator(SortField.SortOrder sortOrder)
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

        // If reading either square footage throws, the exception is swallowed and the pair
        // compares equal.
        try
        {
            int lsqft = lhs.getSquareFootage();
            int rsqft = rhs.getSquareFootage();

            if (lsqft < rsqft)
            {
                return (!descending) ? -1 : 1;
            }
            else if (lsqft > rsqft)
            {
                return (descending) ? -1 : 1;
            }
        }
        catch (Exception e)
        {
            // Values that cannot be read compare as equal
        }

        return 0;
    }
}
