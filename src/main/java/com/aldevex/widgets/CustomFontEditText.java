package com.aldevex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Html;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.AppCompatEditText;

import com.aldevex.StyleableAttrs;
import com.aldevex.util.FontLoader;

/**
 * This is a custom extension of the Android EditText. Used for applying custom fonts.
 */
public class CustomFontEditText extends AppCompatEditText
{
    public CustomFontEditText(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);

        applyFont(context, attrs);
    }

    private void applyFont(final Context context, final AttributeSet attrs) {
        // Font loading is skipped in the layout editor preview.
        if (isInEditMode()) {
            return;
        }

        // Without attributes the default typeface is kept.
        if (attrs != null) {
            final TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableAttrs.fontAttributes);
            final String fontName = a.getString(StyleableAttrs.fontFamily);

            // Load the custom typeface.
            final Typeface myTypeface = FontLoader.load(context, fontName);

            // Apply it.
            if (myTypeface != null) {
                this.setTypeface(myTypeface);
            }

            a.recycle();
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        // Clears the no-enter-action flag that multi-line fields set, so the Enter key shows the
        // configured IME action.
        outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;

        return connection;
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
        // Null becomes an empty string, and converting to String drops any spans. Because "."
        // stops at line breaks, text containing a newline never counts as HTML. Any "<...>", e.g.
        // "a<b>c", counts as HTML.
        final String t = text == null ? "" : String.valueOf(text);

        // This is the pattern we use to determine if we have HTML.
        super.setText(t.matches(".*\\<[^>]+>.*") ? Html.fromHtml(t) : t, type);
    }
}
