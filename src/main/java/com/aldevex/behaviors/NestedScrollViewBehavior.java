/*
 * Adds a fling to an AppBarLayout when a drag that the app bar fully absorbed comes to an end.
 * onNestedPreScroll builds up a velocity from positive dy steps, and onStopNestedScroll spends it
 * on a fling and resets the state. onStartNestedScroll first sends a zero-velocity fling. While
 * enabled is false, only the superclass behavior runs.
 */
package com.aldevex.behaviors;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

import java.lang.ref.WeakReference;

public class NestedScrollViewBehavior extends AppBarLayout.Behavior {

    /**
     * Held weakly so the behavior does not keep the app bar view alive; it is set each time
     * velocity is added.
     */
    WeakReference<AppBarLayout> anchor;
    int lastDy;
    int scrollAccumulator;

    boolean enabled = false;

    public NestedScrollViewBehavior(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout parent, AppBarLayout child,
                               View target, int dx, int dy, int[] consumed) {

        super.onNestedPreScroll(parent, child, target, dx, dy, consumed);

        if (dy < 0 || !enabled) {
            scrollAccumulator = 0;
            return;
        }

        if (dy > 0 && consumed[1] == dy) {

            // A step adds 18 times dy only when it differs from the previous step by more than 6.
            // For example, lastDy 0 then dy 10 adds 180, while a following dy 12 adds nothing.
            if (6 < Math.abs(lastDy - dy)) {
                anchor = new WeakReference<>(child);
                scrollAccumulator += 18 * dy;
            }

        }

        lastDy = dy;
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout parent, AppBarLayout child, View directTargetChild,
                                  View target, int nestedScrollAxes) {
        if(enabled) {
            onNestedFling(parent, child, target, 0, 0, false);
        }
        return super.onStartNestedScroll(parent, child, directTargetChild, target, nestedScrollAxes);
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target) {
        if (enabled && scrollAccumulator > 0 && anchor != null && anchor.get() != null) {
            onNestedFling(
                    coordinatorLayout,
                    anchor.get(),
                    target,
                    0,
                    scrollAccumulator,
                    false
            );

            scrollAccumulator = 0;
            lastDy = 0;
            anchor = null;
        }

        super.onStopNestedScroll(coordinatorLayout, child, target);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
