/*
 * Drawable that fills its bounds with a rounded rectangle and draws a single label centred on it.
 * The convenience constructors fill in default text size, background colour, white text and corner
 * radius from app resources, then delegate to the full constructor. No intrinsic size is defined,
 * so the badge takes whatever bounds the caller sets.
 */
package com.aldevex.widgets;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;

import androidx.core.content.ContextCompat;

import com.aldevex.BaseApplication;
import com.aldevex.ColorRes;
import com.aldevex.DimenRes;

/**
 * Text Badge Drawable
 * Drawable that renders text with background (badge style)
 */
public class TextBadgeDrawable extends ColorDrawable {

    private Paint backgroundPaint, textPaint;
    private RectF bounds;
    private String label;
    private float cornerRadius;

    public TextBadgeDrawable(String text, int size, int backgroundColor, int textColor, boolean round) {
        // A radius of 999999 is far larger than any badge, so drawRoundRect clamps it to half the
        // shorter side and the ends come out fully rounded.
        this(text, size, backgroundColor, textColor, round ? 999999 : BaseApplication.getAppResources().getDimensionPixelSize(DimenRes.badgeCornerRadius));
    }

    public TextBadgeDrawable(String text) {
        this(text, BaseApplication.getAppResources().getDimensionPixelSize(DimenRes.badgeTextSize), ContextCompat.getColor(BaseApplication.getApp(), ColorRes.badgeBackground), Color.WHITE, BaseApplication.getAppResources().getDimensionPixelSize(DimenRes.badgeCornerRadius));
    }

    public TextBadgeDrawable(String text, int size) {
        this(text, size, ContextCompat.getColor(BaseApplication.getApp(), ColorRes.badgeBackground), Color.WHITE, BaseApplication.getAppResources().getDimensionPixelSize(DimenRes.badgeCornerRadius));
    }

    public TextBadgeDrawable(String text, int size, int backgroundColor, int textColor, int cornerRadius) {
        // Colour 0 is fully transparent, so the ColorDrawable base adds nothing visible when
        // super.draw runs.
        super(0);
        label = text;
        backgroundPaint = new Paint();
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setDither(true);
        backgroundPaint.setStyle(Paint.Style.FILL);
        textPaint = new Paint();
        textPaint.setColor(textColor);
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        textPaint.setTextSize(size);
        this.cornerRadius = cornerRadius;
        this.bounds = new RectF();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // The RectF is reused across draws rather than allocated per frame.
        bounds.set(getBounds());
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, backgroundPaint);
        final float textWidth = textPaint.measureText(label);
        // The x position subtracts half the measured width, and the baseline shifts by half of
        // ascent plus descent to centre the glyphs vertically; with ascent -30 and descent 8 the
        // baseline sits 11 pixels below centerY.
        canvas.drawText(label,
                bounds.centerX() - textWidth / 2,
                bounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2,
                textPaint);
    }
}
