/*
 * Shows a chosen label in valueView and uses optionHasBeenSelected to record whether the user
 * actually picked one. The text itself is never checked. Validation depends only on the flag, and
 * only when the row is required. The flag and the shown text are saved into a Bundle that wraps
 * the parent state, so both survive re-creation.
 */
package com.aldevex.listingdetails.views;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.widget.TextView;

import com.aldevex.LayoutIds2;

/**
 * A form row that remembers whether a value has been chosen from its menu.
 */
public class FormDateField extends FormRowView {
	TextView valueView;
	boolean optionHasBeenSelected;

	public FormDateField(Context context) {
		this(context, null);
	}

	public FormDateField(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FormDateField(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews(context);
	}

	@Override
	public boolean isValid() {
		// Validation ignores the text because the label set at construction is not a user choice.
		return validate(null);
	}

	@Override
	public boolean validate(String input) {
		if (required) {
			return optionHasBeenSelected;
		}
		return true;
	}

	void initViews(Context context) {
		inflate(context, LayoutIds2.form_date_field, this);
		valueView = findViewById(android.R.id.text1);
		errorView = findViewById(android.R.id.text2);
	}

	@Override
	public Pair<String, String> getUrlParamAndValue() {
		String value;
		// Until an option is picked, the row submits the fixed value "Best Available" instead of
		// the label it is showing.
		if (!optionHasBeenSelected) {
			value = "Best Available";
		} else {
			value = (String) valueView.getText();
		}
		return Pair.create(urlParam, value);
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (state instanceof Bundle) {
			Bundle b = (Bundle) state;
			optionHasBeenSelected = b.getBoolean("optionHasBeenSelected");
			String text = b.getString("text");
			// The text is restored only when a choice was made, so an unchosen row keeps the label
			// it was built with.
			if (optionHasBeenSelected && !TextUtils.isEmpty(text) && valueView != null) {
				valueView.setText(text);
			}
			// Unwraps the parent state stored under "superState" before passing it up, matching
			// onSaveInstanceState.
			state = b.getParcelable("superState");
		}
		super.onRestoreInstanceState(state);
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Bundle b = new Bundle();
		b.putParcelable("superState", super.onSaveInstanceState());
		b.putBoolean("optionHasBeenSelected", optionHasBeenSelected);
		b.putString("text", valueView.getText().toString());
		return b;
	}

	public void setOptionHasBeenSelected(boolean optionHasBeenSelected) {
		this.optionHasBeenSelected = optionHasBeenSelected;
		setHasError(false);
	}

	@Override
	public void setText(CharSequence text) {
		if (valueView != null) {
			valueView.setText(text);
		}
	}
}
