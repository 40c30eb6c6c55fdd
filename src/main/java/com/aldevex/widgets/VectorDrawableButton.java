/*
 * A button that reads four custom compound-drawable attributes (start, end, top and bottom) and
 * applies them in relative, layout-direction-aware order with their intrinsic bounds. On API 21
 * and later the drawables come straight from the typed array. On older versions the resource ids
 * are resolved through AppCompatResources, which can inflate vector drawables there.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.view.ViewCompat;
import androidx.core.widget.TextViewCompat;

import com.aldevex.StyleableAttrs;

public class VectorDrawableButton extends AppCompatButton {

    public VectorDrawableButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        applyDrawables(context, attrs);
    }

    private void applyDrawables(Context context, AttributeSet attrs) {
        // Without attributes nothing is read and no compound drawables are set here.
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableAttrs.VectorDrawableButton);
            Drawable startDrawable = null, endDrawable = null, topDrawable = null, bottomDrawable = null;

            if (Build.VERSION.SDK_INT >= 21) {
                startDrawable = a.getDrawable(StyleableAttrs.VectorDrawableButton_drawableStart);
                endDrawable = a.getDrawable(StyleableAttrs.VectorDrawableButton_drawableEnd);
                topDrawable = a.getDrawable(StyleableAttrs.VectorDrawableButton_drawableTop);
                bottomDrawable = a.getDrawable(StyleableAttrs.VectorDrawableButton_drawableBottom);
            }
            else {
                // -1 marks an absent attribute; only ids greater than 1 are resolved, so a side
                // without a usable id keeps a null drawable.
                int resId = a.getResourceId(StyleableAttrs.VectorDrawableButton_drawableStart, -1);
                if (resId > 1) {
                    startDrawable = AppCompatResources.getDrawable(context, resId);
                }

                resId = a.getResourceId(StyleableAttrs.VectorDrawableButton_drawableEnd, -1);
                if (resId > 1) {
                    endDrawable = AppCompatResources.getDrawable(context, resId);
                }

                resId = a.getResourceId(StyleableAttrs.VectorDrawableButton_drawableTop, -1);
                if (resId > 1) {
                    topDrawable = AppCompatResources.getDrawable(context, resId);
                }

                resId = a.getResourceId(StyleableAttrs.VectorDrawableButton_drawableBottom, -1);
                if (resId > 1) {
                    bottomDrawable = AppCompatResources.getDrawable(context, resId);
                }
            }

            // The arguments go in start, top, end, bottom order, which differs from the order the
            // locals are declared in; null sides show no drawable.
            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    this,
                    startDrawable,
                    topDrawable,
                    endDrawable,
                    bottomDrawable);

            a.recycle();
        }
    }
}
