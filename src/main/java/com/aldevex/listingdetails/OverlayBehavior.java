/*
 * CoordinatorLayout behavior for a ViewGroup child that always reports blocking interaction below,
 * so views underneath it stop receiving touches.
 */
package com.aldevex.listingdetails;

import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class OverlayBehavior extends CoordinatorLayout.Behavior<ViewGroup> {
	@Override
	public boolean blocksInteractionBelow(CoordinatorLayout parent, ViewGroup child) {
		return true;
	}
}
