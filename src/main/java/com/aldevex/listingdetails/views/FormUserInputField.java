/*
 * Single text-entry row that inflates its own layout and assigns editText and errorView for the
 * base class to drive. Its validate applies the phone, email or minimum-length rule only when the
 * field is required or non-empty, so an optional empty field passes. getUrlParamAndValue pairs the
 * configured parameter with the current text.
 */
package com.aldevex.listingdetails.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldevex.LayoutIds2;
import com.aldevex.util.EmailValidator;
import com.aldevex.util.PhoneUtils;

/**
 * A user input field with validation & error reporting capabilities.
 *
 * <pre>
 * |----------------------|
 * |    user input field  |
 * |----------------------|
 * | error text goes here |
 * |----------------------|
 * </pre>
 */
public class FormUserInputField extends FormRowView {
	public FormUserInputField(Context context) {
		this(context, null);
	}

	public FormUserInputField(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FormUserInputField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		inflateLayout(context);
	}

	@Override
	public boolean validate(String inputValue) {
		boolean isValid = true;
		// An optional email field left blank is valid, but "ab" against a length minimum of 3
		// fails whether required or not.
		if (required || !TextUtils.isEmpty(inputValue)) {
			if ("phone".equalsIgnoreCase(validationType)) {
				isValid = PhoneUtils.isValidPhoneNumber(inputValue, true);
			}
			else if ("email".equalsIgnoreCase(validationType)) {
				isValid = EmailValidator.isValidEmail(inputValue);
			}
			else if ("length".equalsIgnoreCase(validationType)) {
				isValid = inputValue.length() >= minLength;
			}
		}
		return isValid;
	}

	void inflateLayout(final Context context) {
		LinearLayout.inflate(context, LayoutIds2.formUserInputField, this);

		editText = (EditText)findViewById(android.R.id.input);
		// In this layout the error view is text1, while the toggle row uses text2.
		errorView = (TextView)findViewById(android.R.id.text1);
	}

	@Override
	public Pair<String,String> getUrlParamAndValue() {
		return Pair.create(urlParam, editText.getText().toString());
	}
}
