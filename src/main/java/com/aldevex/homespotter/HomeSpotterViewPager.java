package com.aldevex.homespotter;

import android.content.Context;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Annotation pager shown at the top of the HomeSpotter overlay. Unlike a plain ViewPager it
 * honours a WRAP_CONTENT height: it is as tall as its tallest page.
 */
public class HomeSpotterViewPager extends ViewPager {

	public HomeSpotterViewPager(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Applies only to non-exact heights. Every page is measured with unlimited height, and the
		// tallest page plus vertical padding becomes an exact height for the pager.
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			int height = 0;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				height = Math.max(height, child.getMeasuredHeight());
			}
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(height + getPaddingTop() + getPaddingBottom(), MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
