/*
 * Shows one slice of a pie as a determinate ProgressBar whose progress drawable is a
 * GradientDrawable from resources, mutated and tinted with the segment color. Portion values pass
 * through toPieUnits, which halves them before they become progress out of 100, except in
 * complete, which sets 100 directly. Rotation is applied negated, and scaling is done through a
 * zero-length animation that keeps its end transform.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.aldevex.DrawableIds2;
import com.aldevex.StyleableAttrs;

/**
 * Displays a segment of a pie as a progress bar.
 */
public class PieSegmentView extends ProgressBar {

    private int piePortion;
    private int segmentColor;

    public PieSegmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, StyleableAttrs.PieSegmentView, 0, 0);

        try {
            // When the attribute is absent the color defaults to 0, which is fully transparent.
            this.segmentColor = a.getInteger(StyleableAttrs.PieSegmentView_segmentColor, 0);
            this.piePortion = toPieUnits(a.getInteger(StyleableAttrs.PieSegmentView_piePortion, 0));
        } finally {
            a.recycle();
        }

        configure();
    }

    /**
     * Halves and rounds, with .5 rounding up: 75 → 37.5 → 38, and 100 → 50.
     */
    private int toPieUnits(double value) {
        return (int) Math.round(value * 0.5);
    }

    @SuppressWarnings("deprecation")
    private void configure() {
        // Draws the view into a hardware layer.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        setIndeterminate(false);
        setMax(100);
        setProgress(piePortion);

        // set the color that shows up as the progress indicator
        GradientDrawable draw = (GradientDrawable) ContextCompat.getDrawable(getContext(), DrawableIds2.pieSegment).mutate();
        draw.setColor(segmentColor);
        setProgressDrawable(draw);
    }

    public void complete() {
        // Sets the full 100 without halving, whereas setPiePortion(100) gives only 50.
        piePortion = 100;
        setProgress(piePortion);
    }

    public void setRotationDegrees(float degrees) {
        // The angle is negated, so 90 turns the view by -90 degrees.
        setRotation(degrees * -1);
    }

    public void animateScale(float fraction) {
        // Duration 0 with fillAfter applies the scale at once and keeps it; the width is taken at
        // call time.
        Animation animation = new SegmentAnimation(fraction, getWidth());
        animation.setDuration(0);
        animation.setFillAfter(true);
        startAnimation(animation);
    }

    public int getPiePortion() {
        return piePortion;
    }

    public void setPiePortion(double pct) {
        piePortion = toPieUnits(pct);
        setProgress(piePortion);
    }

    public void setSegmentColor(int color) {
        // Tints the current drawable only; segmentColor keeps its old value.
        GradientDrawable progressDrawable = (GradientDrawable) getProgressDrawable();

        if (progressDrawable != null)
            progressDrawable.setColor(color);
    }

    /**
     * Scales the segment and shifts it vertically to compensate for the
     * computed scale factor.
     */
    class SegmentAnimation extends Animation {
        private float scale;
        private float width;

        public SegmentAnimation(float scaleValue, float width) {
            scale = scaleValue;
            this.width = width;
        }

        @Override
        protected void applyTransformation(float interpolatedTime,
                                           Transformation t) {
            final Matrix matrix = t.getMatrix();
            matrix.postScale(scale, scale);
            // Moves the scaled view by (width / scale - width) / 2: width 200 at scale 0.5 moves
            // 100 down, and at scale 2 moves 50 up.
            matrix.postTranslate(0, (((width / scale)) - width) / 2);
        }

        @Override
        public boolean willChangeTransformationMatrix() {
            return true;
        }
    }

}
