/*
 * Abstract vertical form row that pairs an optional EditText with an error TextView; subclasses
 * assign both after this constructor runs. Callers set validation rules, then call isValid, which
 * passes the current text to the subclass's validate. setHasError shows the error and installs a
 * watcher that clears it once the text becomes valid. Saved state is a SavedState holding the
 * children's hierarchy state and whether the error was visible, so children are saved and restored
 * only through this row, not by the framework's usual per-child dispatch.
 */
package com.aldevex.listingdetails.views;

import android.animation.LayoutTransition;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class FormRowView extends LinearLayout {
	/**
	 * Null until a subclass inflates its layout; the accessors in this class check for null, so a
	 * row without a text field treats those calls as no-ops.
	 */
	protected EditText editText;
	protected TextView errorView;
	/**
	 * Non-null only while an error is showing; it also stops a repeated setHasError(true) from
	 * adding a second watcher.
	 */
	protected TextWatcher errorWatcher;
	protected String errorText;
	protected String validationType;
	protected int minLength;
	protected boolean required;
	protected String hint;
	protected String urlParam;

	public FormRowView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		// Runs before the subclass constructor body, so editText and errorView are still null
		// here.
		initLayout();
	}

	public boolean isValid() {
		// A row with no text field counts as valid; otherwise the subclass's validate decides from
		// the current text.
		return editText == null || validate(editText.getText().toString());
	}

	/**
	 * @param inputValue The value
	 * @return true if valid, false if invalid
	 */
	public abstract boolean validate(String inputValue);

	public abstract Pair<String,String> getUrlParamAndValue();

	void initLayout() {
		setOrientation(LinearLayout.VERTICAL);

		// set up layout animation for add/remove of child views
		final LayoutTransition transition = new LayoutTransition();
		setLayoutTransition(transition);
	}

	/**
	 * Type and minimum are stored only if editText already exists, so call this after the subclass
	 * has assigned it; required is stored either way. Each call with a phone type, in any case,
	 * attaches another formatting watcher.
	 */
	public void setValidation(final String type, final int min, final boolean required) {
		if (editText != null) {
			validationType = type;
			minLength = min;

			// auto-format a phone number field
			if ("phone".equalsIgnoreCase(type)) {
				editText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
			}
		}
		this.required = required;
	}

	public int getImeOptions() {
		int imeOptions = 0;
		if (editText != null) {
			imeOptions = editText.getImeOptions();
		}
		return imeOptions;
	}

	public int getInputType() {
		int inputType = 0;
		if (editText != null) {
			inputType = editText.getInputType();
		}
		return inputType;
	}

	@Override
	protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
		// Restoring and saving self only keeps the framework from handling each child by its ID;
		// onRestoreInstanceState and onSaveInstanceState do that instead through the one
		// SparseArray in SavedState.
		dispatchThawSelfOnly(container);
	}

	@Override
	protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
		dispatchFreezeSelfOnly(container);
	}

	@Override
	public void onRestoreInstanceState(final Parcelable state) {
		// The cast expects the object built by onSaveInstanceState below; subclasses that wrap it
		// in a Bundle unwrap it before calling here.
		SavedState ss = (SavedState)state;

		super.onRestoreInstanceState(ss.getSuperState());

		// let our children restore all their state
		int childCnt = getChildCount();
		for (int i = 0; i < childCnt; ++i) {
			View child = getChildAt(i);
			if (child != null) {
				child.restoreHierarchyState(ss.childStates);
			}
		}

		// restore error visible state
		if (ss.hasError) {
			// Only a saved true is applied; a saved false leaves the current error display
			// unchanged.
			setHasError(true);
		}
	}

	@Override
	public Parcelable onSaveInstanceState() {
		boolean hasError = false;
		if (errorView != null) {
			// Only VISIBLE counts as an error; INVISIBLE or GONE saves false.
			hasError = errorView.getVisibility() == View.VISIBLE;
		}

		SavedState ss = new SavedState(super.onSaveInstanceState(), hasError);

		// let our children save all their state
		int childCnt = getChildCount();
		for (int i = 0; i < childCnt; ++i) {
			View child = getChildAt(i);
			if (child != null) {
				child.saveHierarchyState(ss.childStates);
			}
		}

		return ss;
	}

	public void setErrorText(String text) {
		errorText= text;
		if (errorView != null) {
			errorView.setText(text);
		}
	}

	public void setHasError(boolean hasError) {
		// we set the error text to visible and activate, we make it invisible and deactivate
		if (errorView != null) {
			// GONE collapses the row's space, and the LayoutTransition animates the change.
			errorView.setVisibility(hasError ? View.VISIBLE : View.GONE);
		}
		if (editText != null) {
			editText.setActivated(hasError);

			// One watcher at a time; the watcher itself removes it, not a direct call to
			// setHasError(false).
			if (hasError && errorWatcher == null) {
				// if text input is valid, remove error
				errorWatcher = new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// Each edit re-runs validate on the whole text. Once it passes, the error
						// is hidden, and the watcher detaches and clears the field, so a later
						// error installs a new one.
						if (validate(s.toString())) {
							FormRowView.this.setHasError(false);

							editText.removeTextChangedListener(this);
							errorWatcher = null;
						}
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				};
				editText.addTextChangedListener(errorWatcher);
			}
		}
	}

	public void setHint(String hint) {
		if (editText != null) {
			editText.setHint(hint);
		}
	}

	public void setImeOptions(int imeOptions) {
		if (editText != null) {
			editText.setImeOptions(imeOptions);
		}
	}

	public void setInputType(int type) {
		if (editText != null) {
			editText.setInputType(type);
		}
	}

	public void setLines(int lines) {
		if (editText != null) {
			editText.setLines(lines);

			if (lines==1) {
				// With one line, overlong text is cut off with an ellipsis at the end instead of
				// wrapping.
				editText.setSingleLine();
				editText.setEllipsize(TextUtils.TruncateAt.END);
			}
		}
	}

	public void setText(CharSequence text) {
		if (editText != null) {
			editText.setText(text);
		}
	}

	public void setUrlParam(String urlParam) {
		this.urlParam = urlParam;
	}

	/**
	 * Holds the superclass state, the children's hierarchy state keyed by view ID, and the
	 * error-visible flag.
	 */
	static class SavedState extends BaseSavedState {
		SparseArray childStates;
		boolean hasError;

		SavedState(Parcelable superState, boolean _hasError) {
			super(superState);
			hasError = _hasError;
			childStates = new SparseArray();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			// The Parcel constructor below reads in the same order: superclass state first, then
			// the sparse array.
			out.writeSparseArray(childStates);
		}

		/**
		 * The ClassLoaderCreator form lets readSparseArray use the given loader to rebuild child
		 * states; the plain overload passes null.
		 */
		public static final ClassLoaderCreator<SavedState> CREATOR = new ClassLoaderCreator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in, ClassLoader loader) {
                return new SavedState(in, loader);
            }

            @Override
            public SavedState createFromParcel(Parcel in) {
                return createFromParcel(in, null);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

		protected SavedState(Parcel in, ClassLoader loader) {
			super(in);
			childStates = in.readSparseArray(loader);
		}
	}
}
