/*
 * A Picasso transformation that resizes a bitmap by a fixed factor, so 0.5 turns 800x600 into
 * 400x300. key() carries the factor, so each factor is cached apart.
 */
package com.aldevex.transform;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Scales a downloaded image by a factor (1 = unchanged).
 */
public class ScaleFactorTransformation implements Transformation {
    private final float scaleFactor;

    public ScaleFactorTransformation(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // A factor of zero, below zero or exactly 1 leaves the image as it is.
        if (scaleFactor <= 0 || scaleFactor == 1f) {
            return source;
        }
        int width = Math.max(1, Math.round(source.getWidth() * scaleFactor));
        int height = Math.max(1, Math.round(source.getHeight() * scaleFactor));
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
        // createScaledBitmap can hand back the source itself. Only when it returns a new bitmap is
        // the source recycled, as Picasso expects.
        if (scaled != source) {
            source.recycle();
        }
        return scaled;
    }

    @Override
    public String key() {
        return "scaleFactor(" + scaleFactor + ")";
    }
}
