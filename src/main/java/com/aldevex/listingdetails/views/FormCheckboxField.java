/*
 * Wraps a CheckBox inflated from a layout and tints its box with one color for unchecked and
 * another for checked. It never fails validation, and it submits "true" or "false" under its
 * urlParam.
 */
package com.aldevex.listingdetails.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.widget.CheckBox;

import androidx.core.widget.CompoundButtonCompat;

import com.aldevex.AttrDefaults;
import com.aldevex.ColorRes;
import com.aldevex.LayoutIds2;

public class FormCheckboxField extends FormRowView {
	private CheckBox checkBox;

	public FormCheckboxField(Context context) {
		this(context, null);
	}

	public FormCheckboxField(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FormCheckboxField(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews(context);
	}

	void initViews(Context context) {
		inflate(context, LayoutIds2.form_checkbox_field, this);
		checkBox = findViewById(android.R.id.checkbox);
		// Reads the unchecked tint from the theme. If it does not resolve, getColor falls back to
		// 0.
		TypedArray ta = context.obtainStyledAttributes(new TypedValue().data, new int[]{AttrDefaults.checkboxUncheckedColor});
		// The state list is matched in order, and the negative state_checked entry matches
		// whenever the box is unchecked.
		int[][] states = new int[][]{
			new int[]{-android.R.attr.state_checked}, // unchecked
			new int[]{android.R.attr.state_checked}  // checked
		};

		int[] colors = new int[]{
			ta.getColor(0, 0),
			getResources().getColor(ColorRes.checkboxCheckedColor)
		};
		ta.recycle();

		CompoundButtonCompat.setButtonTintList(checkBox, new ColorStateList(states, colors));
	}

	@Override
	public boolean validate(String value) {
		// A checkbox is always valid
		return true;
	}

	@Override
	public Pair<String, String> getUrlParamAndValue() {

		if (checkBox != null) {
			// The value is reported as a string, so a server receives "true" or "false" rather
			// than a boolean.
			return Pair.create(urlParam, checkBox.isChecked()? "true" : "false");
		}
		return null;
	}

	@Override
	public void setText(CharSequence text) {
		// The row's label is routed to the checkbox's own text.
		if (checkBox != null) {
			checkBox.setText(text);
		}
	}
}
