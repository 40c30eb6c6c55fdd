/*
 * Image view that shows its bitmap through its own matrix, supporting pinch zoom, drag panning and
 * double-tap zoom. Gestures change currentMatrix directly, and on release settleScale or
 * keepInBounds animate it back toward the allowed range. originalMatrix holds the fitted layout
 * matrix and serves as the 1× reference. Animations run through the imageMatrix property, so every
 * frame passes through setImageMatrix and updates currentMatrix, and onDraw draws with it.
 */
package com.aldevex.widgets;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;
import timber.log.Timber;

public class ZoomImageView extends AppCompatImageView {

    /**
     * Zoom limit as a multiple of the fitted scale; subclasses can change it by overriding
     * getMaxScale.
     */
    private float maxScale = 5.0f;

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    final Matrix currentMatrix = new Matrix();
    final Matrix originalMatrix = new Matrix();

    boolean isPanning;
    float pivotX = 0f;
    float pivotY = 0f;

    /**
     * Kept so a new touch-down can cancel a running settle animation.
     */
    private ObjectAnimator animator;

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        resetImageMatrix();
    }

    /**
     * Interpolates each of the nine matrix entries linearly; at fraction 0.25 between x-scales 1
     * and 2 the result is 1.25.
     */
    class MatrixEvaluator implements TypeEvaluator<Matrix> {
        @Override
        public Matrix evaluate(float fraction, Matrix startValue, Matrix endValue) {
            float[] startMatrixValues = new float[9];
            float[] endMatrixValues = new float[9];
            float[] interpolatedMatrixValues = new float[9];
            startValue.getValues(startMatrixValues);
            endValue.getValues(endMatrixValues);
            for (int i = 0; i < startMatrixValues.length; i ++)
                interpolatedMatrixValues[i] = startMatrixValues[i] * (1f - fraction) + endMatrixValues[i] * fraction;
            Matrix interpolatedMatrix = new Matrix();
            interpolatedMatrix.setValues(interpolatedMatrixValues);
            return interpolatedMatrix;
        }
    }

    private static float getMatrixValue(Matrix m, int val) {

        float[] values = new float[9];
        m.getValues(values);
        // Returns 0 for an index outside the nine entries.
        if (val >= 0 && val < 9)
            return values[val];
        else return 0f;
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomImageView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        initDetectors(context);
    }

    protected float getMaxScale() {
        return maxScale;
    }

    /**
     * Fixing the scale takes priority; panning is corrected only when the scale is already within
     * range.
     */
    protected void settleAfterTouch() {
        if (!settleScale())
            keepInBounds();
    }

    protected void initDetectors(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        gestureDetector = new GestureDetector(context, new GestureListener());
        // Reads the value through the overridable getter so a subclass limit applies from
        // construction.
        maxScale = getMaxScale();
    }

    public Matrix getCurrentMatrix() {
        return currentMatrix;
    }

    public Matrix getOriginalMatrix() {
        return originalMatrix;
    }

    /**
     * Ratio of current to fitted x-scale; fitted 0.5 and current 1.5 give 3.
     */
    protected float getScaleFactor() {
        float scale = getMatrixValue(currentMatrix, Matrix.MSCALE_X)
                / (getMatrixValue(originalMatrix, Matrix.MSCALE_X));
        return scale;
    }

    /**
     * Returns true when it has started a corrective animation.
     */
    protected boolean settleScale() {
        float scale = getScaleFactor();

        if (scale < 1.0f) {
            animateToOriginal();
            return true;
        } else if (scale > maxScale) {
            animateToMaxScale();
            return true;
        }
        return false;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        resetImageMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetImageMatrix();
    }

    /**
     * Property setter used by the ObjectAnimator, so each animation frame also updates
     * currentMatrix.
     */
    @Override
    public void setImageMatrix(Matrix matrix) {
        super.setImageMatrix(matrix);
        currentMatrix.set(matrix);
    }

    private void resetImageMatrix() {
        // Field initializers have not run while the superclass constructor executes, so this skips
        // the reset if an image is set during construction.
        if (originalMatrix != null) {
            currentMatrix.set(getImageMatrix());
            originalMatrix.set(currentMatrix);
            pivotX = pivotY = 0f;
            animator = null;
            maxScale = getMaxScale();
        }
    }

    private void animateToOriginal() {
        Timber.d("fillAnimation()");
        animateMatrix(currentMatrix, originalMatrix);
    }

    private void animateToMaxScale() {
        Timber.d("shrinkAnimation()");
        float originalScale = getMatrixValue(originalMatrix, Matrix.MSCALE_X);
        float currentScale = getMatrixValue(currentMatrix, Matrix.MSCALE_X);
        // Factor that brings the x-scale back to exactly maxScale times fitted; with max 5, fitted
        // 0.5 and current 3, it is 0.833 and yields 2.5.
        float scale = maxScale * originalScale / currentScale;
        Matrix m = new Matrix();
        m.set(currentMatrix);
        m.postScale(scale, scale, pivotX, pivotY);
        animateMatrix(currentMatrix, m);
    }

    protected void animateZoomAt(float focusX, float focusY) {
        Timber.d("zoomAnimation("+focusX+", "+focusY+")");
        // If a double-tap pushes the scale past the limit, settleScale at animation end pulls it
        // back.
        float scale = 1.75f;
        Matrix m = new Matrix();
        m.set(currentMatrix);
        m.postScale(scale, scale, focusX, focusY);
        animateMatrix(currentMatrix, m);
    }

    private void animateMatrix(Matrix start, Matrix end) {
        animator = ObjectAnimator.ofObject(this, "imageMatrix", new MatrixEvaluator(), start, end);
        animator.setDuration(350);
        animator.addListener(new Animator.AnimatorListener() {
            private boolean cancelled;

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled)
                    settleScale();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    private float getDeltaX() {
        float panX = getMatrixValue(currentMatrix, Matrix.MTRANS_X);
        float currentScale = getMatrixValue(currentMatrix, Matrix.MSCALE_X);
        float scaledWidth = getDrawable().getIntrinsicWidth() * currentScale;
        float viewWidth = getWidth();
        // If the image's left edge lies inside the view, shift left by panX; if its right edge, at
        // panX plus scaledWidth, falls short of the view width, shift right by the gap. Example:
        // view 1000, scaled width 1500, panX -700 gives dx -1700, under -1500, so it shifts by
        // 200.
        float dx = panX - viewWidth;
        if (panX > 0)
            dx = -panX;
        else if (dx < -scaledWidth)
            dx = -(scaledWidth + dx);
        else
            dx = 0f;
        return dx;
    }

    private float getDeltaY() {
        float panY = getMatrixValue(currentMatrix, Matrix.MTRANS_Y);
        // Height uses the x-scale, since zooming is always uniform.
        float currentScale = getMatrixValue(currentMatrix, Matrix.MSCALE_X);
        float scaledHeight = getDrawable().getIntrinsicHeight() * currentScale;
        float viewHeight = getHeight();
        float offsetY = panY - viewHeight;
        float dy;
        if (panY > 0)
            dy = -panY;
        else if (offsetY < -scaledHeight)
            dy = -(scaledHeight + offsetY);
        else
            dy = 0f;
        Timber.d("Scale height: " + scaledHeight + " " + viewHeight + " " + offsetY);
        Timber.d("dy = " + dy);
        return dy;
    }

    private void keepInBounds() {
        float dx = getDeltaX();
        float dy = getDeltaY();
        Timber.d("dx/dy = " + dx +", " + dy);
        if (dx != 0f || dy != 0f) {
            Matrix m = new Matrix();
            m.set(currentMatrix);
            m.postTranslate(dx, dy);
            animateMatrix(currentMatrix, m);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        BitmapDrawable drawable = ((BitmapDrawable) getDrawable());
        if (drawable != null) {
            canvas.drawBitmap(drawable.getBitmap(), currentMatrix, null);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // When the view size changes, both matrices are rebased on the matrix ImageView now
        // reports, resetting zoom to the fitted layout.
        if (changed) {
            currentMatrix.set(getImageMatrix());
            originalMatrix.set(currentMatrix);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        // A new touch stops any settling animation so the finger takes control from the current
        // position.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (animator != null) {
                animator.cancel();
                animator = null;
            }
        }
        result = scaleDetector.onTouchEvent(event);
        Timber.d("mScaleDetector result: " + result);
        // Panning and tap handling only run when no pinch is in progress; a pan ends on ACTION_UP
        // and only then settles.
        if (!scaleDetector.isInProgress()) {
            Timber.d("mIsPanning ACTION_UP? " + isPanning + " " + String.valueOf(event.getAction()));
            if (isPanning && event.getAction() == MotionEvent.ACTION_UP) {
                isPanning = false;
                settleAfterTouch();
            }
            result = gestureDetector.onTouchEvent(event) || result;
            Timber.d("mGestureDetector result: " + result);
        }
        // Falls back to the ImageView handling when neither detector used the event.
        return result || super.onTouchEvent(event);
    }

    class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // The initial focus becomes the pivot used in onScale and later by animateToMaxScale.
            pivotX = detector.getFocusX();
            pivotY = detector.getFocusY();
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            Matrix transformationMatrix = new Matrix();
            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();

            float scaleFactor = detector.getScaleFactor();
            // Scales by this step's factor only, around a point built from the new focus and the
            // previous pivot, then stores the new focus as the pivot.
            transformationMatrix.postScale(scaleFactor, scaleFactor, -pivotX + focusX*2, -pivotY + focusY*2);
            currentMatrix.postConcat(transformationMatrix);
            pivotX = focusX;
            pivotY = focusY;
            invalidate();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Only the scale is corrected after a pinch; panning bounds are corrected only after a
            // drag.
            settleScale();
        }
    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true keeps the detector receiving the rest of the gesture.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            isPanning = true;
            // Scroll distances are previous minus current positions, so they are negated to move
            // the image with the finger.
            currentMatrix.postTranslate(-distanceX, -distanceY);
            invalidate();
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // Records the tap as pivot so a follow-up max-scale correction stays centred on it.
            pivotX = event.getX();
            pivotY = event.getY();
            animateZoomAt(event.getX(), event.getY());
            return true;
        }
    }
}
