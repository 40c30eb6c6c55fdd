/*
 * Inflates a layout holding an inner Button, a TextSwitcher label and a ProgressBar spinner, then
 * applies the styled attributes. The inner Button takes clicks, enabled state, background, padding
 * and margins, while the switcher's two TextViews share one text color and size. The text field
 * holds the label: setIsLoading shows that label, while setLoadingState can show other text
 * without replacing it. The text color also tints the spinner.
 */
package com.aldevex.widgets;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.aldevex.AttrDefaults;
import com.aldevex.ColorRes;
import com.aldevex.DimenRes;
import com.aldevex.LayoutIds2;
import com.aldevex.StyleableAttrs;
import com.aldevex.ViewIds;

/**
 * Button with switchable text and an optional loading indicator.
 */
public class ProgressButton extends RelativeLayout {
    /**
     * Label that setIsLoading shows; setLoadingState puts it back after showing other text.
     */
    private CharSequence text;
    private TextSwitcher textSwitcher;
    private ProgressBar progressBar;
    private float textSize;
    private int textColor;
    private Button button;

    public ProgressButton(Context context, AttributeSet attrs) {
        this(context, attrs, AttrDefaults.progressButtonStyle);
    }

    public ProgressButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        Resources res = context.getResources();
        final TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.ProgressButton, defStyle, 0);

        text = a.getText(StyleableAttrs.ProgressButton_text);
        // Size and color fall back to library resources when the XML leaves them unset.
        textSize = a.getDimension(StyleableAttrs.ProgressButton_textSize, res.getDimension(DimenRes.progressButtonTextSize));
        textColor = a.getColor(StyleableAttrs.ProgressButton_textColor, ContextCompat.getColor(context, ColorRes.progressButtonText));
        int progressColor = a.getColor(StyleableAttrs.ProgressButton_progressColor, textColor);
        boolean isLoading = a.getBoolean(StyleableAttrs.ProgressButton_isLoading, false);
        // Becomes 0 when unset; initView applies it only when it is above 0, after the int cast
        // drops the fraction.
        float padding = a.hasValue(StyleableAttrs.ProgressButton_padding) ? a.getDimension(StyleableAttrs.ProgressButton_padding, 0) : 0;
        Drawable background = a.hasValue(StyleableAttrs.ProgressButton_background) ? a.getDrawable(StyleableAttrs.ProgressButton_background) : null;
        boolean zeroMargins = a.getBoolean(StyleableAttrs.ProgressButton_zeroMargins, false);

        // clear padding set in xml
        setPadding(0, 0, 0, 0);

        a.recycle();

        initView(context, isLoading, zeroMargins, (int) padding, background);
    }

    private void applyTextColor() {
        TextView text1 = (TextView) findViewById(ViewIds.progressButtonText);
        TextView text2 = (TextView) findViewById(ViewIds.progressButtonTextAlt);

        // Both switcher children get the color, so whichever one is shown matches, and the spinner
        // is tinted the same.
        text1.setTextColor(textColor);
        text2.setTextColor(textColor);
        setProgressColor(textColor);
    }

    private void applyTextSize() {
        ((TextView) findViewById(ViewIds.progressButtonText)).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        ((TextView) findViewById(ViewIds.progressButtonTextAlt)).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    protected void initView(Context context, boolean isLoading, boolean zeroMargins, int padding, Drawable background) {
        // Views are looked up after inflation, so the fields are null before this call.
        inflate(context, LayoutIds2.progressButton, this);

        textSwitcher = (TextSwitcher) findViewById(ViewIds.progressButtonSwitcher);
        progressBar = (ProgressBar) findViewById(ViewIds.progressButtonProgress);
        button = (Button) findViewById(ViewIds.progressButtonView);

        if (background != null) {
            button.setBackground(background);
        }

        if (padding > 0) {
            button.setPadding(padding, padding, padding, padding);
        }

        if (zeroMargins) {
            ViewGroup.MarginLayoutParams params = ((ViewGroup.MarginLayoutParams) button.getLayoutParams());
            // Only the top and bottom margins of the existing params are zeroed.
            params.topMargin = 0;
            params.bottomMargin = 0;
        }

        TextView progressText = (TextView) findViewById(ViewIds.progressButtonText);
        // The label goes straight onto the first child, not through the switcher.
        progressText.setText(text);

        applyTextColor();
        applyTextSize();

        // New text slides in from the right and old text slides out to the left.
        Animation in = AnimationUtils.makeInAnimation(context, false);
        Animation out = AnimationUtils.makeOutAnimation(context, false);
        textSwitcher.setInAnimation(in);
        textSwitcher.setOutAnimation(out);

        // only animate layout changes caused by appearing children
        LayoutTransition lt = new LayoutTransition();
        lt.disableTransitionType(LayoutTransition.CHANGING);
        lt.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
        lt.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        lt.disableTransitionType(LayoutTransition.APPEARING);
        lt.disableTransitionType(LayoutTransition.DISAPPEARING);
        textSwitcher.setLayoutTransition(lt);

        setIsLoading(isLoading);

        // Elevation needs API 21; the spinner and text get the same value.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            progressBar.setElevation(getResources().getDimension(DimenRes.progressButtonElevation));
            textSwitcher.setElevation(getResources().getDimension(DimenRes.progressButtonElevation));
        }
    }

    public void setLoadingState(boolean loading, CharSequence node) {
        if (progressBar != null) {
            progressBar.setVisibility(loading ? VISIBLE : GONE);
        }

        // Shows the given text but keeps the stored label. For example, with label "Save",
        // setLoadingState(true, "Saving") shows the spinner and "Saving", and setIsLoading(false)
        // brings back "Save".
        CharSequence storedText = text;
        setText(node);
        text = storedText;
    }

    private void setProgressColor(int argb) {

        if (progressBar != null) {
            Drawable dr = progressBar.getIndeterminateDrawable();

            if (dr != null) {
                // Alpha 195 of 255 with the color's RGB; SRC_IN paints that color over the
                // spinner's shape.
                int alpha = 195;
                dr.setColorFilter(Color.argb(alpha, Color.red(argb), Color.green(argb), Color.blue(argb)), PorterDuff.Mode.SRC_IN);
            }
        }
    }

    public void setTypefaceAll(Typeface typeface, int style) {
        View firstChild = textSwitcher.getChildAt(0);
        if (firstChild != null && firstChild instanceof TextView) {
            // A null typeface keeps each child's current face and changes only its style.
            Typeface childTypeface = typeface == null ? ((TextView) firstChild).getTypeface() : typeface;
            ((TextView) firstChild).setTypeface(childTypeface, style);
        }

        firstChild = textSwitcher.getChildAt(1);
        if (firstChild != null && firstChild instanceof TextView) {
            Typeface childTypeface = typeface == null ? ((TextView) firstChild).getTypeface() : typeface;
            ((TextView) firstChild).setTypeface(childTypeface, style);
        }
    }

    public void setEnabled(boolean enabled) {
        // Only the inner button's enabled state changes, not this layout's.
        button.setEnabled(enabled);
    }

    public void setIsLoading(boolean isLoading) {
        setLoadingState(isLoading, text);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        // Clicks go to the inner button, since it covers this layout.
        button.setOnClickListener(listener);
    }

    public void setText(CharSequence text) {
        // Replaces the stored label, which setLoadingState then restores.
        this.text = text;
        if (textSwitcher != null) {
            textSwitcher.setText(text);
        }

        invalidate();
    }

    public void setTextColor(int color) {
        this.textColor = color;
        applyTextColor();
    }

}
