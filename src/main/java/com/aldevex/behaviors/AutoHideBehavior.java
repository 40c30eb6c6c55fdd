/*
 * Hides a floating action button while the content under it scrolls down, and shows it again when
 * the content scrolls up, as a CoordinatorLayout behavior. onStartNestedScroll accepts vertical
 * scrolls, so onNestedScroll receives the consumed distances that drive the toggle.
 */
package com.aldevex.behaviors;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

@SuppressWarnings("unused")
public class AutoHideBehavior extends FloatingActionButton.Behavior {
	public AutoHideBehavior() {
		super();
	}

	/**
	 * CoordinatorLayout needs this signature to create a behavior named in layout XML; the
	 * arguments are unused.
	 */
	public AutoHideBehavior(Context context, AttributeSet attrs) {
		super();
	}

	@Override
	public void onNestedScroll(CoordinatorLayout coordinatorLayout, final FloatingActionButton child,
							   View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
		super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed,
				dxUnconsumed, dyUnconsumed);
		if (dyConsumed > 0 && child.getVisibility() == View.VISIBLE) {
			// User scrolled down and the FAB is currently visible -> hide the FAB
			child.hide(new FloatingActionButton.OnVisibilityChangedListener() {
				@Override
				public void onHidden(FloatingActionButton fab) {
					super.onHidden(fab);
					// Uses INVISIBLE instead of the GONE that hide leaves behind, because
					// CoordinatorLayout skips GONE children when dispatching nested scrolls and
					// the button could then never reappear.
					fab.setVisibility(View.INVISIBLE);
				}
			});
		} else if (dyConsumed < 0 && child.getVisibility() != View.VISIBLE) {
			// User scrolled up and the FAB is currently not visible -> show the FAB
			child.show();
		}
	}

	@Override
	public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout,
								  FloatingActionButton child,
								  View directTargetChild,
								  View target, int nestedScrollAxes) {
		// Only an axes value that is exactly vertical is accepted here; anything else is left to
		// the superclass.
		if (nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL) {
			return true;
		}
		return super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
	}
}
