/*
 * A Picasso transformation that crops an image to a centered square and redraws it with rounded
 * corners, or as a circle when radius is exactly 999999, with an optional stroke outline. key
 * describes all three settings, so Picasso caches results with different settings apart.
 */
package com.aldevex.transform;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class RadiusTransformation implements Transformation {
	private float radius;
    private int strokeWidth;
    private int strokeColor;

    public RadiusTransformation(float radius, int strokeWidth, int strokeColor) {
        this.radius = radius;
        this.strokeWidth = strokeWidth;
        this.strokeColor = strokeColor;
    }

    @Override public Bitmap transform(Bitmap source) {
        // A radius of zero or less returns the source unchanged.
        if(radius <= 0) {
            return source;
        }

        int width = source.getWidth();
        int height = source.getHeight();
        int length = Math.min(width, height);

        // Takes a centered square crop; e.g. 300×200 gives a side of 200 taken from x 50, y 0.
        Bitmap bitmap = Bitmap.createBitmap(source, (source.getWidth() - length) / 2, (source.getHeight() - length) / 2, length, length);
        // createBitmap can return the source itself, so the source is recycled only when it
        // differs, as Picasso expects when a new bitmap is returned.
        if (bitmap != source) {
            source.recycle();
        }

        Bitmap dest = Bitmap.createBitmap(length, length, bitmap.getConfig());
        Canvas canvas = new Canvas(dest);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        Paint strokePaint = null;
        if(strokeColor != -1 && strokeWidth > 0) {
            strokePaint = new Paint();
            strokePaint.setAntiAlias(true);
            strokePaint.setColor(strokeColor);
            strokePaint.setStrokeWidth(strokeWidth);
            strokePaint.setStyle(Paint.Style.STROKE);
        }

        // A stroke is centered on its path, so insetting the shape by half the stroke width keeps
        // the outline inside the bitmap; e.g. width 5 gives an inset of 2.
        int offset = (int) (strokeWidth / 2);

        if(radius == 999999) {
            float circleRadius = length / 2f;
            canvas.drawCircle(circleRadius, circleRadius, circleRadius - offset, paint);
            if(strokePaint != null) {
                canvas.drawCircle(circleRadius, circleRadius, circleRadius - offset, strokePaint);
            }
        } else {
            RectF rect = new RectF(offset, offset, length - offset, length - offset);
            canvas.drawRoundRect(rect, radius, radius, paint);
            if(strokePaint != null) {
                canvas.drawRoundRect(rect, radius, radius, strokePaint);
            }

        }

        bitmap.recycle();

        return dest;
    }

	@Override public String key() {
        return "radius(borderRadius=" + radius + ", strokeSize=" + strokeWidth + ", strokeColor=" + strokeColor + ")";
	}
}
