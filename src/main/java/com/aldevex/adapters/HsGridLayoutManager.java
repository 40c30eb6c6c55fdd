/*
 * Grid layout manager that measures itself from its children and routes smooth scrolling through a
 * single reused `LinearSmoothScroller`. The scroll direction comes from the grid's own
 * `computeScrollVectorForPosition`, and the duration is clamped.
 */
package com.aldevex.adapters;

import android.content.Context;
import android.graphics.PointF;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class HsGridLayoutManager extends GridLayoutManager {

    /**
     * Created once in the constructor and retargeted on every `smoothScrollToPosition` call,
     * rather than built per scroll.
     */
    private LinearSmoothScroller smoothScroller;

    public HsGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);

        // limit smooth scrolling time to at most 300 ms
        smoothScroller = new LinearSmoothScroller(context) {

            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                // Delegates to the enclosing grid manager, so the scroller learns which way the
                // target lies from the grid's current layout.
                return HsGridLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }

            @Override
            protected int calculateTimeForScrolling(int dx) {
                // Caps each duration the default computes, so 450 becomes 300 while 120 stays 120.
                return Math.min(300, super.calculateTimeForScrolling(dx));
            }
        };
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // The `recyclerView` and `state` arguments are not used, and only the target position is
        // applied.
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        // Returning true lets `RecyclerView` size this grid from its laid-out children, for
        // example under `wrap_content`.
        return true;
    }

}
