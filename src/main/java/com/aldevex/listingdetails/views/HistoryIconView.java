/*
 * Draws one history timeline marker: a connector line picked by the dot type, then a filled circle
 * at the view's center drawn over that line.
 */
package com.aldevex.listingdetails.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.aldevex.DimenRes;
import com.aldevex.listingdetails.models.HistoryRowData;

/**
 * Draws a history timeline dot: a filled circle with an optional line above it, below it,
 * or through it, based on the dot type.
 */
public class HistoryIconView extends View
{
    private int iconInset;
    private Paint fillPaint, strokePaint;
    private HistoryRowData.DotType dotType;

    public HistoryIconView(Context context, HistoryRowData.DotType dotType, int fillColor)
    {
        super(context);
        initPaints(dotType, fillColor);
    }

    /**
     * The line color is fixed, and its width is 2 dp converted to pixels by the display density.
     */
    private void initPaints(HistoryRowData.DotType dotType, int fillColor)
    {
        this.dotType = dotType;
        iconInset = getResources().getDimensionPixelOffset(DimenRes.historyIconInset);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(fillColor);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(0xFFE0E0E0);
        strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        strokePaint.setStrokeWidth(getResources().getDisplayMetrics().density * 2);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;

        // Start draws from the top to the center, End from the center to the bottom, and Both
        // covers the full height; any other type draws no line. The line is drawn first so the
        // circle covers the joint.
        switch (dotType)
        {
            case Start:
                canvas.drawLine(centerX, 0, centerX, centerY, strokePaint);
                break;

            case End:
                canvas.drawLine(centerX, centerY, centerX, getHeight(), strokePaint);
                break;

            case Both:
                canvas.drawLine(centerX, 0, centerX, getHeight(), strokePaint);
                break;

            default:
                break;
        }

        // The diameter is the smaller measured side minus the inset: 48 by 60 px with an 8 px
        // inset gives a radius of 20.
        int radius = (Math.min(getMeasuredWidth(), getMeasuredHeight()) -  iconInset) / 2;
        canvas.drawCircle(centerX, centerY, radius, fillPaint);
    }
}
