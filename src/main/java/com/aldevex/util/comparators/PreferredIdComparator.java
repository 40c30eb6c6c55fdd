/*
 * Moves listings whose MLS id matches the agent's default MLS id ahead of all others, whatever the
 * sort order. The default id is read once from the agent session singleton at construction, so
 * this comparator keeps that id even if the session's default later changes. The sort order only
 * decides where null annotations go.
 */
package com.aldevex.util.comparators;

import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.SortField;
import com.aldevex.login.AgentSession;

import java.util.Comparator;

public class PreferredIdComparator implements Comparator<HomeAnnotation>
{
    protected int defaultId;
    protected boolean descending;

    public PreferredIdComparator(SortField.SortOrder sortOrder)
    {
        this.descending = sortOrder == SortField.SortOrder.DESCENDING;
        this.defaultId = AgentSession.getInstance().getDefaultMlsId();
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

        int lid = lhs.getMlsId();
        int rid = rhs.getMlsId();

        if (lid == defaultId && rid == defaultId)
        {
            return 0;
        }

        if (lid == defaultId)
        {
            return -1;
        }
        else if (rid == defaultId)
        {
            return 1;
        }

        // Two non-default listings compare equal, so a stable sort keeps their existing order.
        return 0;
    }
}
