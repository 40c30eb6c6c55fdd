package com.aldevex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * ZoomViewPager
 * A ViewPager that lets a TouchImageView scroll horizontally before the pager takes over the swipe.
 */
public class ZoomViewPager extends ViewPager {

    public ZoomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // A positive dx asks whether the image can still scroll left. The pager takes the swipe
        // only once it cannot.
        if (v instanceof TouchImageView) {
            return v.canScrollHorizontally(-dx);
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
