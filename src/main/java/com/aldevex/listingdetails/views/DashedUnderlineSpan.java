/*
 * Draws a run of text followed by a dashed line a fixed distance below its baseline, for use as a
 * span inside spannable text. The constructors build the line paint from app dimensions and a
 * color. draw measures the line length once, from the stored contents string.
 */
package com.aldevex.listingdetails.views;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

import androidx.core.content.ContextCompat;

import com.aldevex.BaseApplication;
import com.aldevex.ColorRes;
import com.aldevex.DimenRes;

public class DashedUnderlineSpan extends ReplacementSpan {

    private float lineWidth;
    private float lineOffset;
    private Paint linePaint;
    private String text;
    private boolean measured = false;

    public DashedUnderlineSpan(String contents) {
        this(ContextCompat.getColor(BaseApplication.getApp(), ColorRes.dashedUnderline), contents);
    }

    public DashedUnderlineSpan(int color, String contents) {
        Resources resources = BaseApplication.getAppResources();
        float lineSize = resources.getDimension(DimenRes.dashedUnderlineStroke);
        float dashSize = resources.getDimension(DimenRes.dashedUnderlineDash);
        this.lineOffset = resources.getDimension(DimenRes.dashedUnderlineOffset);
        this.linePaint = new Paint();
        this.linePaint.setColor(color);
        this.linePaint.setStyle(Paint.Style.STROKE);
        // Equal on and off lengths, so dashes and gaps are the same size.
        this.linePaint.setPathEffect(new DashPathEffect(new float[] { dashSize, dashSize }, 0));
        this.linePaint.setStrokeWidth(lineSize);
        this.text = contents;
    }

    @Override
    public int getSize(Paint paint, CharSequence charSequence, int start, int end, Paint.FontMetricsInt fontMetricsInt) {
        // Reports the width of the replaced range, so the layout reserves exactly that space.
        return ((int) (paint.measureText(charSequence, start, end)));
    }

    @Override
    public void draw(Canvas canvas, CharSequence charSequence, int start,
                     int end, float x, int top, int y, int bottom, Paint paint) {
        canvas.drawText(charSequence, start, end, x, y, paint);
        // Measures the whole contents string, not the start..end range, with the paint of the
        // first draw and caches the result. Later draws reuse that width even if the paint
        // changes.
        if (!measured) {
            lineWidth = paint.measureText(text);
            measured = true;
        }
        canvas.drawLine(x, y + lineOffset, x + lineWidth, y + lineOffset, linePaint);
    }
}
