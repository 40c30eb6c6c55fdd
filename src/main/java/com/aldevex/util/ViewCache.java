/*
 * Speeds up repeated child lookups by keeping found views in a SparseArray, keyed by view ID, that
 * is stored as the containing view's tag.
 */
package com.aldevex.util;

import android.util.SparseArray;
import android.view.View;

public class ViewCache
    {
    @SuppressWarnings({ "unchecked", "nls" })
    public static <T extends View> T findCachedView(View containingView, int id)
        {
        // The tag must be unset or a SparseArray from an earlier call; any other tag object makes
        // this cast throw.
        SparseArray<View> childViews = (SparseArray<View>) containingView.getTag();
        if (childViews == null)
            {
            childViews = new SparseArray<View>();
            containingView.setTag(childViews);
            }

        View view = childViews.get(id);
        if (view == null)
            {
            view = containingView.findViewById(id);
            // A missing ID stores null, which the next call treats as uncached and looks up again.
            childViews.put(id, view);
            }

        return (T) view;
        }
    }
