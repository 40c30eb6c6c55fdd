/*
 * Wraps an inflated EditText child in a RelativeLayout and overlays a right-aligned progress
 * spinner and clear button, and setLoading cross-fades between the two. onFinishInflate must run
 * before the other methods, because it finds the EditText and creates both overlays; most
 * remaining methods forward to those views. Query handling goes to DelayedTextWatcher, which posts
 * onto this view's handler and keeps searchActive current. cancelPendingCallbacks clears that same
 * handler.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.aldevex.ColorRes;
import com.aldevex.DimenRes;
import com.aldevex.DrawableIds2;
import com.aldevex.StringIds;
import com.aldevex.util.ViewUtils;

public class ProgressEditText extends RelativeLayout {
	public interface QueryListener {
		public void onQuery(String query);
		public void onQueryCleared();
	}

	EditText editText;
	ProgressBar progressBar;
	ImageView clearButton;
	/**
	 * Shared with every DelayedTextWatcher this view creates, so removeCallbacksAndMessages(null)
	 * on it drops all their pending queries at once.
	 */
	Handler handler = new Handler();
	/**
	 * Tracks which overlay is showing, so setLoading returns early on a repeated value and
	 * cross-fades only on a real change.
	 */
	boolean loading;
	boolean searchActive;

	public ProgressEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private void initClearButton() {
		clearButton = new ImageView(getContext());
		clearButton.setScaleType(ImageView.ScaleType.CENTER);
		clearButton.setImageResource(DrawableIds2.clearIcon);
		clearButton.setContentDescription(getResources().getString(StringIds.clearLabel));
		LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(ALIGN_PARENT_RIGHT);
		params.addRule(CENTER_VERTICAL);
		clearButton.setLayoutParams(params);
		int padding = getResources().getDimensionPixelSize(DimenRes.clearButtonPadding);
		// params is the same object already set on the view, so this margin still takes effect.
		params.rightMargin = getRightMargin();

		clearButton.setPadding(padding, padding, padding, padding);
		clearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Default action, which setClearButtonClickListener replaces. Emptying the text
				// also reaches any attached DelayedTextWatcher through its short-text branch.
				editText.setText("");
			}
		});
	}
	
	private void initProgressBar() {
		progressBar = new ProgressBar(getContext());
		progressBar.setIndeterminate(true);
		int size = getResources().getDimensionPixelSize(DimenRes.progressBarSize);
		LayoutParams params = new LayoutParams(size, size);
		params.addRule(ALIGN_PARENT_RIGHT);
		params.addRule(CENTER_VERTICAL);
    	params.rightMargin = getRightMargin();
		progressBar.setLayoutParams(params);
		int padding = getResources().getDimensionPixelSize(DimenRes.progressBarPadding);
		progressBar.setPadding(padding, padding, padding, padding);
		Drawable drawable = progressBar.getIndeterminateDrawable();
		if (drawable != null) {
			int color = ContextCompat.getColor(getContext(), ColorRes.progressColor);
			// Keeps the colour resource's RGB but forces alpha to 220 of 255 before tinting the
			// spinner.
			drawable.setColorFilter(Color.argb(220, Color.red(color), Color.green(color), Color.blue(color)), PorterDuff.Mode.SRC_ATOP);
		}
		// The spinner starts hidden, leaving the clear button as the visible overlay.
		progressBar.setVisibility(View.GONE);
	}

	private int getRightMargin() {
		return getResources().getDimensionPixelSize(DimenRes.endMargin);
	}

	public void setQueryListener(QueryListener queryListener) {
		// Each call adds another watcher rather than replacing one. editText is null until
		// onFinishInflate has run.
		editText.addTextChangedListener(new DelayedTextWatcher(this, queryListener));
	}
	
	public void clearComposition() {
		editText.clearComposingText();
	}
	
	public void cancelPendingCallbacks() {
		handler.removeCallbacksAndMessages(null);
	}
	
	public boolean isSearchActive() {
		return searchActive;
	}

	public void setDrawables(int left, int top, int right, int bottom) {
		editText.setCompoundDrawablesWithIntrinsicBounds(left, top, right , bottom);
	}
	
	public Editable getText() {
		return editText.getText();
	}
	
	public void setClearButtonVisible(boolean visible) {
		if (visible) {
			clearButton.setVisibility(View.VISIBLE);
		} else {
			clearButton.setVisibility(View.GONE);
		}
	}

	public void setLoading(boolean loading) {
		if (loading == this.loading) {
			return;
		}
		if (loading) {
			ViewUtils.crossFadeViews(clearButton, progressBar);
		} else {
			ViewUtils.crossFadeViews(progressBar, clearButton);
		}
		this.loading = loading;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		for (int i = 0; i < this.getChildCount(); i++) {
			View view = this.getChildAt(i);
			// Only the first EditText child is used; any later ones are left alone.
			if (view instanceof EditText) {
				editText = (EditText) view;
				break;
			}
		}
		if (editText == null) {
			throw new RuntimeException("ProgressEditText must wrap an EditText");
		}
		// Reserves right padding equal to the spinner size, so typed text does not run under the
		// overlays added below.
		editText.setPadding(
				editText.getPaddingLeft(), editText.getPaddingTop(),
				getResources().getDimensionPixelSize(DimenRes.progressBarSize),
				editText.getPaddingBottom());
		initProgressBar();
		// Added after the EditText, so both overlays are drawn above it.
		addView(progressBar);
		initClearButton();
		addView(clearButton);
	}

	public void setClearButtonClickListener(OnClickListener onClickListener) {
		clearButton.setOnClickListener(onClickListener);
	}

	public void setHint(CharSequence hint) {
	    editText.setHint(hint);
	}

	public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
		editText.setOnEditorActionListener(listener);
	}

	@Override
	public void setOnFocusChangeListener(OnFocusChangeListener listener) {
		editText.setOnFocusChangeListener(listener);
	}

	public void setText(CharSequence text) {
		editText.setText(text);
	}
}
