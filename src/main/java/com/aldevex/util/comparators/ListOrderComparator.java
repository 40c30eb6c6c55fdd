/*
 * Orders home annotations by property status. Statuses are ranked by their position in a list the
 * caller supplies, with case-insensitive alphabetical order as the fallback. Null annotations
 * always sort last, whatever the list.
 */
package com.aldevex.util.comparators;

import com.aldevex.search.HomeAnnotation;

import java.util.Comparator;
import java.util.List;

public class ListOrderComparator implements Comparator<HomeAnnotation>
{
    List<String> order;

    public ListOrderComparator(List<String> order)
    {
        this.order = order;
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
            return 1;
        }
        else if (rhs == null)
        {
            return -1;
        }

        String lProp = lhs.getPropertyStatus();
        String rProp = rhs.getPropertyStatus();

        // With order ["Active", "Pending"], Active vs Pending gives indexes 0 and 1 and returns
        // -1, while Sold vs Active gives -1 and 0 and returns 1, so listed statuses come before
        // unlisted ones. The names are compared alphabetically only when neither status is listed
        // or there is no list.
        if (order != null)
        {
            int l = order.indexOf(lProp);
            int r = order.indexOf(rProp);

            if (l >= 0 && r >= 0)
            {
                if (l > r)
                {
                    return 1;
                }
                else if (l < r)
                {
                    return -1;
                }

                return 0;
            }
            else if (l >= 0)
            {
                return -1;
            }
            else if (r >= 0)
            {
                return 1;
            }
        }

        return lProp.compareToIgnoreCase(rProp);
    }
}
