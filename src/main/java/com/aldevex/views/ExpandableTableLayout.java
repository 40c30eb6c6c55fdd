/*
 * Table layout that can be collapsed to a fixed height taken from the collapsed_table_height
 * dimension resource; when expanded it measures normally. setExpanded requests a new layout so the
 * height change takes effect.
 */
package com.aldevex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TableLayout;

import com.aldevex.DimenRes;

public class ExpandableTableLayout extends TableLayout
{
    static int collapsedHeight = 0;
    boolean expanded = false;

    public ExpandableTableLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        collapsedHeight = getResources().getDimensionPixelSize(DimenRes.collapsed_table_height);
    }

    public boolean isExpanded()
    {
        return expanded;
    }

    @Override
    public void onMeasure(int wms, int hms)
    {
        super.onMeasure(wms, hms);

        // Rows are still measured at full size and only the reported height is cut. That height is
        // resolved against the parent's constraint, so an exact parent height wins over
        // collapsedHeight.
        if (!expanded)
        {
            int height = resolveSize(collapsedHeight, hms);
            int width = getMeasuredWidth();

            setMeasuredDimension(width, height);
        }
    }

    public void setExpanded(boolean expanded)
    {
        this.expanded = expanded;
        requestLayout();
    }
}
