/*
 * The drawable is fitted and centred by a base matrix rebuilt from drawable and view size, and the
 * user's zoom and pan live in a separate zoom matrix laid on top of it in applyMatrix. Every touch
 * goes to a pinch detector and a gesture detector; their handlers change zoom and the zoom matrix,
 * then call applyMatrix. zoom tracks the zoom matrix's total scale, kept between 1 and MAX_ZOOM by
 * pinches. Size and drawable changes reset the zoom.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * A web image the user can zoom (pinch, double tap) and pan; a tap beside the image is reported.
 */
public class TouchImageView extends WebImage {

    public interface OnOutsideImageListener {
        void onOutsideImage();
    }

    private static final float MAX_ZOOM = 4f;

    private final Matrix baseMatrix = new Matrix();
    /**
     * Holds only the user's scaling and translation, in view coordinates.
     */
    private final Matrix zoomMatrix = new Matrix();
    /**
     * Base matrix followed by zoom matrix; getImageBounds also maps through it, so bounds match
     * the last applied matrix.
     */
    private final Matrix drawMatrix = new Matrix();
    private float zoom = 1f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private OnOutsideImageListener outsideImageListener;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is clamped so zoom times factor stays in [1, MAX_ZOOM]. Example: zoom
                // 3 with a detector factor of 2 gives min(2, 4/3) = 1.33, so zoom becomes 4; zoom
                // 1 with factor 0.5 gives max(1, 0.5) = 1, no shrink below fit.
                float factor = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), MAX_ZOOM / zoom));
                zoom *= factor;
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // At fit scale drags do nothing.
                if (zoom > 1f) {
                    zoomMatrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (zoom > 1f) {
                    resetZoom();
                } else {
                    // Zoom is set to 2 rather than multiplied; at fit scale (zoom 1) both agree,
                    // and the image doubles around the tapped point.
                    zoom = 2f;
                    zoomMatrix.postScale(2f, 2f, e.getX(), e.getY());
                    applyMatrix();
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                RectF bounds = getImageBounds();
                // With no drawable the bounds are null, so any tap counts as outside the image.
                if (outsideImageListener != null && (bounds == null || !bounds.contains(e.getX(), e.getY()))) {
                    outsideImageListener.onOutsideImage();
                }
                return true;
            }
        });
    }

    public void setOnOutsideImageListener(OnOutsideImageListener listener) {
        this.outsideImageListener = listener;
    }

    public void resetZoom() {
        zoom = 1f;
        zoomMatrix.reset();
        applyMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // The event is always consumed so both detectors receive the whole gesture sequence.
        return true;
    }

    /**
     * While zoomed in, the image scrolls horizontally until its edge shows.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        RectF bounds = getImageBounds();
        if (zoom <= 1f || bounds == null) {
            return false;
        }
        // Negative direction asks about content to the left. Example: bounds.left of -50 means the
        // left edge is hidden, so true; a parent asking this leaves the swipe to this view.
        return direction < 0 ? bounds.left < 0 : bounds.right > getWidth();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The ImageView constructor can call this before this class's fields are set, when
        // zoomMatrix is still null.
        if (zoomMatrix != null) {
            resetZoom();
        }
    }

    private RectF getImageBounds() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return null;
        }
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawMatrix.mapRect(bounds);
        return bounds;
    }

    private void applyMatrix() {
        Drawable drawable = getDrawable();
        // Before layout or without an intrinsic size nothing is applied; the resetZoom in
        // onSizeChanged applies it once the view has a size.
        if (drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        // CENTER scales uniformly to fit and centres. Example: a 1000x500 drawable in a 500x500
        // view is scaled by 0.5 to 500x250 and moved down 125.
        baseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        // At zoom 1 any translation left in the zoom matrix is dropped, so the image snaps back to
        // its fitted position.
        if (zoom <= 1f) {
            drawMatrix.set(baseMatrix);
        }
        // The image matrix takes effect only with the MATRIX scale type.
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(drawMatrix);
    }
}
