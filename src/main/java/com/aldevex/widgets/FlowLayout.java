/*
 * Places children left to right in rows and wraps to a new row when the next child would cross the
 * right padding edge or when the previous child's params ask for a break. onMeasure computes every
 * child's position, stores it in the child's LayoutParams and sizes the layout from those
 * positions. onLayout then only reads the stored positions back, so a measure pass must come
 * before each layout. drawChild draws each child and adds small line marks for explicit end gaps
 * and breaks.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.aldevex.StyleableAttrs;

/**
 * A layout that places its children in rows, moving on to the next row when
 * a child does not fit into the available width or when the previous child
 * asks for a break. Each child may specify its own end gap; otherwise the
 * horizontal spacing is used. Gaps and breaks are marked with thin lines.
 */
public class FlowLayout extends ViewGroup
{
    /**
     * Layout parameter for children views.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams
    {
        /**
         * Pixel gap after this child; a negative value, the default here, means the layout's
         * horizontal spacing is used instead.
         */
        public int endGap;
        /**
         * When true, the next child starts a new row, but only while the width is limited.
         */
        public boolean hasDivider;
        // These are calculated inside of FlowLayout.
        int top;
        /**
         * Position relative to this layout, written by onMeasure and read by onLayout.
         */
        int left;

        public LayoutParams(final Context context, final AttributeSet attrs)
        {
            super(context, attrs);
            final TypedArray arr = context.obtainStyledAttributes(attrs,
                    StyleableAttrs.layoutAttributes);
            try
            {
                // Defaults to -1 so that an absent attribute falls back to horizontal spacing.
                this.endGap = arr.getDimensionPixelSize(
                        StyleableAttrs.endGapAttr, -1);
                this.hasDivider = arr.getBoolean(
                        StyleableAttrs.hasDividerAttr, false);
            }
            finally
            {
                arr.recycle();
            }
        }

        public LayoutParams(final int w, final int h)
        {
            super(w, h);
            // No explicit gap; hasDivider stays false.
            this.endGap = -1;
        }
    }

    private int horizontalSpacing;
    private int verticalSpacing;
    private Paint linePaint;

    public FlowLayout(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public FlowLayout(final Context context, final AttributeSet attrs,
                      final int theme)
    {
        super(context, attrs, theme);
        final TypedArray arr = context.obtainStyledAttributes(attrs,
                StyleableAttrs.flowAttributes);
        try
        {
            horizontalSpacing = arr.getDimensionPixelSize(
                    StyleableAttrs.horizontalSpacing, 0);
            verticalSpacing = arr.getDimensionPixelSize(
                    StyleableAttrs.verticalSpacing, 0);
        }
        finally
        {
            arr.recycle();
        }

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setColor(0xFF0000);
        linePaint.setStrokeWidth(2);
    }

    @Override
    protected FlowLayout.LayoutParams generateDefaultLayoutParams()
    {
        return new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
    }

    @Override
    public FlowLayout.LayoutParams generateLayoutParams(
            final AttributeSet attrs)
    {
        return new FlowLayout.LayoutParams(getContext(), attrs);
    }

    @Override
    protected FlowLayout.LayoutParams generateLayoutParams(
            final ViewGroup.LayoutParams p)
    {
        // Only width and height carry over from foreign params; endGap and hasDivider take their
        // defaults.
        return new FlowLayout.LayoutParams(p.width, p.height);
    }

    @Override
    protected boolean checkLayoutParams(final ViewGroup.LayoutParams p)
    {
        // Guarantees the casts to FlowLayout.LayoutParams in measure, draw and layout succeed.
        return p instanceof FlowLayout.LayoutParams;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec,
                             final int heightMeasureSpec)
    {
        // Right-hand limit for a child's right edge in this layout's coordinates: a 310 px spec
        // with 10 px right padding gives 300.
        final int w = MeasureSpec.getSize(widthMeasureSpec) - getPaddingRight();
        // With an UNSPECIFIED width nothing wraps, so all children share one row and breaks are
        // ignored.
        boolean limitWidth = MeasureSpec.getMode(widthMeasureSpec)
                != MeasureSpec.UNSPECIFIED;

        int realWidth = getPaddingLeft();
        int maxWidth = 0;
        // Whether the most recent child started a new line.
        boolean wrapped = false;
        int horizontalPlacement = getPaddingLeft();
        int verticalPlacement = getPaddingTop();

        int rowHeight = 0;
        int usedGap = 0;
        boolean breakNow = false;
        for (int i = 0; i < getChildCount(); i++)
        {
            final View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);

            final FlowLayout.LayoutParams lp = (FlowLayout.LayoutParams) child.getLayoutParams();
            // The gap chosen here follows this child and is also removed from the row width when
            // this child wraps.
            usedGap = (lp.endGap >= 0) ? lp.endGap : horizontalSpacing;

            // Move to the next line if the previous child asked for a break or this one doesn't fit.
            if (limitWidth && (breakNow || horizontalPlacement + child.getMeasuredWidth() > w))
            {
                horizontalPlacement = getPaddingLeft();
                verticalPlacement += rowHeight + verticalSpacing;
                // Closes the finished row, dropping a trailing gap from its width.
                maxWidth = Math.max(maxWidth, (realWidth - usedGap));
                realWidth = getPaddingLeft();
                rowHeight = 0;
                wrapped = true;
            }
            else
            {
                wrapped = false;
            }

            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            lp.left = horizontalPlacement;
            lp.top = verticalPlacement;
            // Example: left padding 10, widths 120 and 150, gap 8, w 300: the first child sits at
            // 10, the second at 138 and ends at 288, so it fits; a third 50 px child would reach
            // 346 and wrap.
            horizontalPlacement += child.getMeasuredWidth() + usedGap;
            realWidth = horizontalPlacement;
            // Read on the next iteration, so the break takes effect before the following child.
            breakNow = lp.hasDivider;
        }

        if (wrapped)
        {
            // Row width is the widest finished row or the last row without its trailing gap.
            realWidth = Math.max(maxWidth, realWidth - usedGap);
        }
        else
        {
            realWidth = Math.max(maxWidth, realWidth - usedGap);
        }

        realWidth += getPaddingRight();
        verticalPlacement += rowHeight + getPaddingBottom();
        // resolveSize honours EXACTLY and AT_MOST specs, so the result may differ from the content
        // size.
        final int wantedWidth = ViewGroup.resolveSize(realWidth, widthMeasureSpec);
        final int wantedHeight = ViewGroup.resolveSize(verticalPlacement, heightMeasureSpec);

        setMeasuredDimension(wantedWidth, wantedHeight);
    }

    @Override
    protected boolean drawChild(final Canvas canvas, final View child,
                                final long drawingTime)
    {
        boolean result = super.drawChild(canvas, child, drawingTime);
        final FlowLayout.LayoutParams lp = (FlowLayout.LayoutParams) child.getLayoutParams();

        // Only an explicit positive end gap is marked; the horizontal spacing fallback gets no
        // mark.
        if (lp.endGap > 0)
        {
            // Draws a bracket spanning the gap: an 8 px tick at the child's right edge, a line at
            // mid-height across the gap, and a tick at its end.
            final float x = child.getRight();
            final float t = child.getTop() + child.getHeight() / 2.0f - 4.0f;
            final float b = child.getTop() + child.getHeight() / 2.0f + 4.0f;
            canvas.drawLine(x, t, x, b, linePaint);
            canvas.drawLine(x, child.getTop() + child.getHeight() / 2.0f, x
                    + lp.endGap, child.getTop() + child.getHeight() / 2.0f,
                    linePaint);
            canvas.drawLine(x + lp.endGap, t, x + lp.endGap, b, linePaint);
        }

        if (lp.hasDivider)
        {
            // Draws an L at the right edge: down 6 px from mid-height, then 6 px right.
            final float x = child.getRight();
            final float t = child.getTop() + child.getHeight() / 2.0f;
            final float b = child.getTop() + child.getHeight() / 2.0f + 6.0f;
            canvas.drawLine(x, t, x, b, linePaint);
            canvas.drawLine(x, b, x + 6.0f, b, linePaint);
        }

        return result;
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t,
                            final int r, final int b)
    {
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++)
        {
            final View child = getChildAt(i);
            final FlowLayout.LayoutParams lp = (FlowLayout.LayoutParams) child.getLayoutParams();
            // Positions come from the last onMeasure; the l, t, r, b bounds are not used.
            final int left = lp.left;
            final int top = lp.top;
            child.layout(left, top, left + child.getMeasuredWidth(),
                    top + child.getMeasuredHeight());
        }
    }
}
