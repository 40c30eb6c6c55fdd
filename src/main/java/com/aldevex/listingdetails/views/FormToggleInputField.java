/*
 * Horizontal form row that inflates a toggle label, an EditText and a placeholder TextView; it
 * shows the text field when editable and the placeholder otherwise. Tapping the row flips its
 * selected state, and in editable mode typing selects it while the text is non-empty. Each
 * selection change is copied to the toggle view and reported to a single listener. Validation
 * applies only while the row is editable and selected, so an unselected or read-only choice
 * passes. Saved state wraps the base SavedState in a Bundle together with the selected flag.
 */
package com.aldevex.listingdetails.views;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldevex.LayoutIds2;
import com.aldevex.util.EmailValidator;
import com.aldevex.util.PhoneUtils;

/**
 * <pre>
 * A form field with a toggle-button, input text field, and validation.
 * |  |------------|                   |
 * |  | toggle btn |  input text field |
 * |  |------------|-------------------|
 * | error text goes here               |
 * </pre>
 */
public class FormToggleInputField extends FormRowView {

	/**
	 * Called after the new state is applied, for deselecting as well as selecting, with this row
	 * as the widget.
	 */
	public interface SelectionChangedListener {
		void onSelectionChanged(final View updatedWidget, final boolean isSelected);
	}

	String toggleLabel;
	String placeholderText;
	/**
	 * Decides which of the input and placeholder views is shown, and whether setHintText targets
	 * the input or the placeholder.
	 */
	boolean editable;
	SelectionChangedListener selectionListener;

	public FormToggleInputField(Context context,AttributeSet attrs)
	{
		this(context,attrs,0);
	}

	public FormToggleInputField(Context context)
	{
		this(context,null);
	}

	public FormToggleInputField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Runs after the base constructor, so editText and errorView are assigned here for the
		// base methods to use.
		inflateLayout(context);
	}

	@Override
	public boolean validate(String inputValue) {
		boolean isValid = true;
		// Phone validation requires a number; email defers to EmailValidator; length compares
		// against minLength, so "Al" passes a minimum of 2 and "A" fails. Any other type leaves
		// the value valid.
		if (editable && isSelected()) {
			if ("phone".equalsIgnoreCase(validationType)) {
				boolean isRequired = true;
				isValid = PhoneUtils.isValidPhoneNumber(inputValue, isRequired);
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
		int layoutId = LayoutIds2.formToggleInputField;

		// Inflating into this row makes the layout's views its children, which are then looked up
		// by framework IDs.
		LinearLayout.inflate(context, layoutId, this);
		setOrientation(LinearLayout.HORIZONTAL);

		// set default values / parameters
		TextView toggleView = (TextView)findViewById(android.R.id.toggle);
		toggleView.setText(toggleLabel);

		// The layout must contain the framework input ID, because editText is dereferenced right
		// away.
		editText = (EditText)findViewById(android.R.id.input);

		editText.setHint(hint);
		editText.setVisibility(editable ? View.VISIBLE : View.GONE);
		if (editable) {
			editText.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (s != null) {
						// Non-empty text selects the row and empty text deselects it; both paths
						// notify the listener.
						setSelected(s.length() > 0);
					}
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		}

		TextView placeholderView = (TextView)findViewById(android.R.id.text1);
		placeholderView.setText(placeholderText);
		placeholderView.setVisibility(editable ? View.GONE : View.VISIBLE);

		// Assigning errorView lets the base setHasError and setErrorText show messages in this
		// row.
		errorView = (TextView)findViewById(android.R.id.text2);

		// clicking anywhere toggles selected state
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FormToggleInputField.this.setSelected(!FormToggleInputField.this.isSelected());
			}
		});
	}

	void setViewText(final int viewId, final String text) {
		View view = findViewById(viewId);
		if (view != null) {
			// EditText is checked first because it extends TextView; an input field gets the text
			// as its hint, and any other TextView displays it.
			if (view instanceof EditText) {
				((EditText)view).setHint(text);
			}
			else if (view instanceof TextView) {
				((TextView)view).setText(text);
			}
		}
	}

	@Override
	public Pair<String,String> getUrlParamAndValue() {
		// The key comes from setUrlParam and the value is the current text, even when the input is
		// hidden.
		return Pair.create(urlParam, editText.getText().toString());
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle)state;

			// Only true is reapplied, which also fires the listener; the unwrapped state then goes
			// to the base class.
			if (bundle.getBoolean("isSelected")) {
				setSelected(true);
			}

			state = bundle.getParcelable("superState");
		}
		super.onRestoreInstanceState(state);
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Bundle state = new Bundle();
		state.putParcelable("superState", super.onSaveInstanceState());
		state.putBoolean("isSelected", isSelected());
		return state;
	}

	/**
	 * Call before setHintText, which sends the hint to the input or the placeholder depending on
	 * this flag.
	 */
	public void setEditable(final boolean editable) {
		this.editable = editable;
		editText = (EditText)findViewById(android.R.id.input);
		editText.setVisibility(this.editable ? View.VISIBLE : View.GONE);
		if (this.editable) {
			editText.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (s != null) {
						setSelected(s.length() > 0);
					}
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		}
		TextView placeholderView = (TextView)findViewById(android.R.id.text1);
		placeholderView.setVisibility(this.editable ? View.GONE : View.VISIBLE);
	}

	public void setHintText(final String text) {
		// hint text is for the text-entry field
		// placeholder text is for the non-editable field
		if (editable) {
			hint = text;
			setViewText(android.R.id.input, text);
		}
		else {
			placeholderText = text;
			setViewText(android.R.id.text1, text);
		}
	}

	public void setOnSelectionChangedListener(final SelectionChangedListener listener) {
		selectionListener = listener;
	}

	@Override
	public void setSelected(final boolean isSelected) {
		// Every call notifies the listener, even one that repeats the current state.
		super.setSelected(isSelected);

		// update selected state of child views
		View toggleButtonView = findViewById(android.R.id.toggle);
		toggleButtonView.setSelected(isSelected);

		if (selectionListener != null) {
			selectionListener.onSelectionChanged(this, isSelected);
		}
	}

	public void setToggleText(final String text) {
		toggleLabel = text;
		setViewText(android.R.id.toggle, text);
	}
}
