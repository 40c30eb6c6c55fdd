/*
 * A RecyclerView that stops intercepting a gesture once its total horizontal movement exceeds its
 * total vertical movement, which leaves horizontally dominant drags to its children.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public class VerticalScrollRecyclerView extends RecyclerView {

    private float lastX, lastY, totalDeltaX, totalDeltaY;

    public VerticalScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Totals are reset for each new gesture.
                totalDeltaX = totalDeltaY = 0;

                lastX = ev.getX();
                lastY = ev.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                final float x = ev.getX();
                final float y = ev.getY();

                // Adds up absolute step distances, e.g. moves of (+5, +2) then (-5, +2) total 10
                // across and 4 down, so the gesture is not intercepted even though its net x
                // change is 0.
                totalDeltaX += Math.abs(x - lastX);
                totalDeltaY += Math.abs(y - lastY);
                lastX = x;
                lastY = y;

                if (totalDeltaX > totalDeltaY) {
                    return false;
                }
        }

        return super.onInterceptTouchEvent(ev);
    }
}
