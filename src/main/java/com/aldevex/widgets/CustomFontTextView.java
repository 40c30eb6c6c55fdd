package com.aldevex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.view.ViewCompat;

import com.aldevex.StyleableAttrs;
import com.aldevex.util.FontLoader;

/**
 * This is a custom extension of the Android TextView. Used for applying custom fonts.
 */
public class CustomFontTextView extends AppCompatTextView
{
    public CustomFontTextView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);

        applyFont(context, attrs);
    }

    private void applyFont(final Context context, final AttributeSet attrs) {
        // Font and drawable loading are skipped in the layout editor preview.
        if (isInEditMode()) {
            return;
        }

        if (attrs != null) {
            final TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableAttrs.fontAttributes);
            final String fontName = a.getString(StyleableAttrs.fontFamily);

            // Load the custom typeface.
            final Typeface myTypeface = FontLoader.load(context, fontName);

            // Apply it.
            if (myTypeface != null) {
                this.setTypeface(myTypeface);
            }

            // Drawables must be read before the TypedArray is recycled below.
            applyCompoundDrawables(context, a);

            a.recycle();
        }
    }

    private void applyCompoundDrawables(Context context, TypedArray a) {
        Drawable startDrawable;
        Drawable endDrawable;
        Drawable topDrawable;
        Drawable bottomDrawable;

        // From API 21 the TypedArray resolves drawables itself. Earlier versions load them through
        // AppCompatResources by resource id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startDrawable = a.getDrawable(StyleableAttrs.drawableStartAttr);
            endDrawable = a.getDrawable(StyleableAttrs.drawableEndAttr);
            topDrawable = a.getDrawable(StyleableAttrs.drawableTopAttr);
            bottomDrawable = a.getDrawable(StyleableAttrs.drawableBottomAttr);
        } else {
            // A missing attribute yields -1 and therefore no drawable.
            int resourceId = a.getResourceId(StyleableAttrs.drawableStartAttr, -1);
            startDrawable = (resourceId > 1 ? AppCompatResources.getDrawable(context, resourceId) : null);

            resourceId = a.getResourceId(StyleableAttrs.drawableEndAttr, -1);
            endDrawable = (resourceId > 1 ? AppCompatResources.getDrawable(context, resourceId) : null);

            resourceId = a.getResourceId(StyleableAttrs.drawableTopAttr, -1);
            topDrawable = (resourceId > 1 ? AppCompatResources.getDrawable(context, resourceId) : null);

            resourceId = a.getResourceId(StyleableAttrs.drawableBottomAttr, -1);
            bottomDrawable = (resourceId > 1 ? AppCompatResources.getDrawable(context, resourceId) : null);
        }
        // Start and end map to left and right by layout direction. The direction is read once
        // here, so a later direction change does not swap them.
        boolean isRtl = (ViewCompat.getLayoutDirection(this) == View.LAYOUT_DIRECTION_RTL);
        // All four sides are set, so a missing drawable clears that side.
        setCompoundDrawablesWithIntrinsicBounds(isRtl ? endDrawable : startDrawable, topDrawable, isRtl ? startDrawable : endDrawable, bottomDrawable);
    }

    /**
     * Overriding this method allows us to check if the incoming
     * text appears to have HTML. If it does, then the contents
     * of the text are transformed into styled text for display.
     *
     * @param text The incoming plaintext.
     * @param type The buffer type of the incoming text.
     */
    @Override
    public void setText(final CharSequence text, BufferType type)
    {
        // Null becomes an empty string, and converting to String drops any spans. Text with a line
        // break never matches the HTML pattern.
        final String t = (text == null) ? "" : String.valueOf(text);

        // This is the pattern we use to determine if we have HTML.
        super.setText(t.matches(".*\\<[^>]+>.*") ? Html.fromHtml(t) : t, type);
    }
}
