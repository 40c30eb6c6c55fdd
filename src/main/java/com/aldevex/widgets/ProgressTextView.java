/*
 * Shows a line of text in a TextSwitcher with an indeterminate spinner beside it, configured from
 * styled attributes: text, size, colours and an initial loading flag. The constructor reads those
 * attributes, then initViews inflates the layout, applies colour and size, and sets up animations.
 * setText stores the text and shows it through the switcher. updateLoading toggles the spinner and
 * can show temporary text without replacing the stored text. onMeasure keeps the spinner square
 * and as tall as the text.
 */
package com.aldevex.widgets;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.aldevex.AttrDefaults;
import com.aldevex.ColorRes;
import com.aldevex.DimenRes;
import com.aldevex.LayoutIds2;
import com.aldevex.StyleableAttrs;
import com.aldevex.ViewIds;

public class ProgressTextView extends LinearLayout {
	protected ProgressBar progressBar;
	protected TextSwitcher textSwitcher;
	private float textSize;
	private int textColor;
	private int progressColor;
	private CharSequence text;

    public ProgressTextView(Context context) {
        this(context, null, AttrDefaults.progressTextViewStyle);
    }

    public ProgressTextView(Context context, AttributeSet attrs) {
        this(context, attrs, AttrDefaults.progressTextViewStyle);
    }

	public ProgressTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Resources resources = context.getResources();
		TypedArray array = context.obtainStyledAttributes(attrs, StyleableAttrs.progressTextView, defStyle, 0);
        text = array.getText(StyleableAttrs.text);
		textSize = array.getDimension(StyleableAttrs.textSize, resources.getDimension(DimenRes.defaultTextSize));
		textColor = array.getColor(StyleableAttrs.textColor, ContextCompat.getColor(context, ColorRes.defaultTextColor));
		// Falls back to the text colour when no progress colour is given.
		progressColor = array.getColor(StyleableAttrs.progressColor, textColor);
        boolean loading = array.getBoolean(StyleableAttrs.loading, false);
        array.recycle();

	    initViews(context, loading);
	}

    private void applyTextColor() {
        ((TextView)this.findViewById(ViewIds.primaryText)).setTextColor(textColor);
        ((TextView)this.findViewById(ViewIds.secondaryText)).setTextColor(textColor);
		// Also retints the spinner with the text colour, so a later setTextColor overrides any
		// separate progressColor.
		setProgressColor(textColor);
    }

	private void applyTextSize() {
		((TextView)findViewById(ViewIds.primaryText)).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		((TextView)findViewById(ViewIds.secondaryText)).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	}

	private void setProgressColor(int color) {
		if (progressBar != null) {
			Drawable drawable = progressBar.getIndeterminateDrawable();
			if (drawable != null) {
				// Keeps the colour's RGB with alpha fixed at 195 of 255. SRC_IN then uses the
				// drawable's own alpha as a mask.
				drawable.setColorFilter(Color.argb(195, Color.red(color), Color.green(color), Color.blue(color)), PorterDuff.Mode.SRC_IN);
			}
		}
	}

	protected void initViews(Context context, boolean isLoading) {
        // Inflates into this view, so the switcher, spinner and both text views are then looked up
        // by id among its descendants.
        inflate(context, LayoutIds2.progressTextView, this);

		textSwitcher = (TextSwitcher)findViewById(ViewIds.switcherView);
		progressBar = (ProgressBar)findViewById(ViewIds.progressBarView);
        ((TextView)this.findViewById(ViewIds.primaryText)).setText(text);
		applyTextColor();
		applyTextSize();
		// Must follow applyTextColor, which tints the spinner with the text colour; this call
		// restores the configured progress colour.
		setProgressColor(progressColor);

		Animation in = AnimationUtils.makeInAnimation(context, false);
		Animation out = AnimationUtils.makeOutAnimation(context, false);
		
		textSwitcher.setInAnimation(in);
		textSwitcher.setOutAnimation(out);

		// Animate only position changes caused by appearing views
		LayoutTransition transition = new LayoutTransition();
		transition.disableTransitionType(LayoutTransition.CHANGING);
		transition.enableTransitionType(LayoutTransition.CHANGE_APPEARING);

		transition.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
		transition.disableTransitionType(LayoutTransition.APPEARING);
		transition.disableTransitionType(LayoutTransition.DISAPPEARING);

		textSwitcher.setLayoutTransition(transition);

        // Applies the initial spinner visibility and pushes the stored text into the switcher.
        setIsLoading(isLoading);
	}

    public void updateLoading(boolean isLoading, CharSequence newText) {
        if (progressBar != null) {
        	progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
        // setText overwrites the text field, so it is saved and restored: newText is displayed but
        // the stored text stays. For example, with "Done" stored, updateLoading(true, "Loading")
        // shows "Loading", and a later setIsLoading(false) brings back "Done".
        CharSequence storedText = text;
        setText(newText);
        text = storedText;
    }

	public void setTextSize(int unit, int size) {
		// Converts to pixels because applyTextSize sets sizes in px. For example, unit SP with
		// size 14 and a scaled density of 2 gives 28 px.
		this.textSize = TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics());
		applyTextSize();
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (progressBar != null && textSwitcher != null) {
			ViewGroup.LayoutParams params = progressBar.getLayoutParams();
			// Sizes the spinner to the switcher's measured height in both dimensions. For example,
			// a 48 px tall switcher gives a 48x48 spinner.
			params.width = textSwitcher.getMeasuredHeight();
			params.height = textSwitcher.getMeasuredHeight();
			progressBar.setLayoutParams(params);
		}
	}

	public void setIsLoading(boolean isLoading) {
		updateLoading(isLoading, text);
	}

	public void setText(CharSequence text) {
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
