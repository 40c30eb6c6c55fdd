/*
 * Extends ScrollView to report vertical drags to an OverScrollListener while passing every touch
 * event on to normal scrolling. A press records its start position. Later moves beyond the touch
 * slop either report a downward pull at the top as a fraction of dragRange, or report whether the
 * finger moved down or up since the previous move. Lifting the finger, or moving at the top when
 * the recorded press start is not above zero, calls onRelease.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

import com.aldevex.DimenRes;

public class MortgageCalculatorScrollView extends ScrollView {

    public interface OverScrollListener {
        void onPullProgress(float progress);

        void onRelease();

        void onMoveDown();

        void onMoveUp();
    }

    private float touchStartY;
    private float lastTouchY;

    public MortgageCalculatorScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initDragRange(context);
    }

    private void initDragRange(Context context) {
        // Example: a 1920-pixel screen height with a 320-pixel top offset gives a drag range of
        // 1600 pixels.
        dragRange = context.getResources().getDisplayMetrics().heightPixels - context.getResources().getDimension(DimenRes.scrollViewTopOffset);
    }

    private float dragRange;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // Moves closer to the press start than the system touch slop are ignored.
        float deadZone = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        float yDiff = Math.abs(ev.getY() - touchStartY);

        switch (ev.getAction()) {

            case MotionEvent.ACTION_UP:
                if (overScrollListener != null) {
                    overScrollListener.onRelease();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (yDiff < deadZone) {
                    break;
                }

                boolean atTop = getScrollY() == 0;

                if (pressStartY > 0) {
                    // pulling down while already at the top reports the pull as a fraction of the drag range
                    float pullProgress = (ev.getY() - pressStartY) / dragRange;

                    // With a 1600-pixel range, a pull of 16 pixels reaches 0.01; a pull from 200
                    // to 520 reports 0.2.
                    if (atTop && pullProgress >= 0.01) {
                        if (overScrollListener != null) {
                            overScrollListener.onPullProgress(pullProgress);
                        }
                    } else {

                        if(ev.getY() > lastTouchY && overScrollListener != null) {
                            overScrollListener.onMoveDown();
                        } else if(ev.getY() < lastTouchY && overScrollListener != null) {
                            overScrollListener.onMoveUp();
                        }
                    }
                } else {
                    if (atTop) {
                        if (overScrollListener != null) {
                            overScrollListener.onRelease();
                        }
                    }
                }

                // The last position is stored after each move beyond the slop, so the direction
                // test compares each such move with the one before.
                lastTouchY = ev.getY();
                break;
            case MotionEvent.ACTION_DOWN:
                touchStartY = ev.getY();
                pressStartY = ev.getY();
                break;
        }

        // The superclass still handles every event, so scrolling and its return value are
        // unchanged.
        return super.onTouchEvent(ev);
    }

    public void setOverScrollListener(OverScrollListener listener) {
        overScrollListener = listener;
    }

    private OverScrollListener overScrollListener;

    private float pressStartY;
}
