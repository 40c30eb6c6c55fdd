package com.aldevex.listingdetails.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.aldevex.BaseApplication;
import com.aldevex.ColorRes;
import com.aldevex.DimenRes;
import com.aldevex.ViewIds;
import com.aldevex.branding.AgentUtils;

import io.github.inflationx.calligraphy3.CalligraphyUtils;

/**
 * FormToggleGroupField is a group of widgets that can be toggled between.
 * It implements behavior to enable only one widget at a time.
 */
public class FormToggleGroupField
	extends FormRowView
	implements FormToggleInputField.SelectionChangedListener {

	/**
	 * Shown when no toggle is selected. It is set only when the constructor receives non-empty
	 * error text, and it survives state save and restore.
	 */
	String defaultErrorText;

	/**
	 * Creates a new FormToggleGroupField containing toggle fields appropriate for the given role.
	 * @param context Context
	 * @param errorText Error text to be shown if no field is selected
	 * @param role Role of the user; the group is hidden for "agent" in an agent-branded app
	 */
	public FormToggleGroupField(final Context context, final String errorText, final String role) {
		super(context, null, 0);
		initChildren(context, errorText, role);
	}

	/**
	 * Called when a child view changes selection state.
	 * Deselects other widgets in the group.
	 * 
	 * @param selectedWidget Child view which has become selected
	 */
	@Override
	public void onSelectionChanged(final View selectedWidget, final boolean isSelected) {
		// Deselection events are ignored. This stops the setSelected(false) calls from
		// deselectOthers from cascading back into this method.
		if (isSelected) {
			deselectOthers(selectedWidget);
			// reset error
			setHasError(false);
		}
	}

	/**
	 * The group has no input field of its own, so validation only looks at the children and the
	 * argument is unused.
	 */
	@Override
	public boolean isValid() {
		return validate(null);
	}
	
	/**
	 * The first selected child decides the result. If that child is not a FormRowView, the group
	 * is valid. An empty child error text keeps the group's previous text.
	 */
	@Override
	public boolean validate(String inputValue) {
		// if not a required field, then it's always valid
		if (!required) {
			return true;
		}

		boolean isValid = true;

		// if a child view is selected, use its internal validation
		final int childCount = getChildCount();
		for (int i=0; i<childCount; i++) {
			final View childView = getChildAt(i);
			if (childView != null && childView.isSelected()) {
				if (childView instanceof FormRowView) {
					isValid = ((FormRowView)childView).isValid();

					if (!isValid) {
						// copy error text from the child view to us (parent view)
						String errorText = ((FormRowView)childView).errorText;
						if (!TextUtils.isEmpty(errorText)) {
							setErrorText(errorText);
						}
					}
				}
				// if we found a selected child view, we're done
				return isValid;
			}
		}

		// we're invalid if we didn't find a selected child view
		setErrorText(defaultErrorText);
		return false;
	}

	/**
	 * Deselects other widgets in the group, leaves the given widget unchanged
	 * @param selectedWidget The widget that should remain selected
	 */
	void deselectOthers(final View selectedWidget) {
		// The error view is a child too. Deselecting it has no effect on validation because only
		// FormRowView children are considered.
		final int childCount = getChildCount();
		for (int i=0; i<childCount; i++) {
			final View childView = getChildAt(i);
			if (childView != null && childView != selectedWidget) {
				childView.setSelected(false);
			}
		}
	}

	/**
	 * Creates a text view for error messages
	 * @param context Context
	 * @param errorText Text to show if there's an error
	 * @return Text view with styles set
	 */
	TextView createErrorView(final Context context, final String errorText) {
		// initially not visible
		final TextView errorView = new TextView(context);

		// params: margin bottom
		final int marginBottomPx = getResources().getDimensionPixelSize(DimenRes.formRowMarginBottom);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.bottomMargin = marginBottomPx;
		errorView.setLayoutParams(params);

		// style: padding, text-color, visibility
		errorView.setPadding(0,0,0,0);
		errorView.setText(errorText);
		errorView.setTextColor(ContextCompat.getColor(context, ColorRes.formErrorText));
		errorView.setVisibility(View.GONE);

		CalligraphyUtils.applyFontToTextView(errorView, Typeface.DEFAULT);

		return errorView;
	}

	/**
	 * Returns the first selected row, or null when nothing is selected.
	 */
	FormRowView getSelectedView() {
		final int childCount = getChildCount();
		for (int i=0; i<childCount; i++) {
			final View childView = getChildAt(i);
			if (childView != null && childView instanceof FormRowView) {
				if (childView.isSelected()) {
					return (FormRowView)childView;
				}
			}
		}
		return null;
	}

	@Override
	public Pair<String,String> getUrlParamAndValue() {
		final FormRowView selectedView = getSelectedView();
		if (selectedView != null) {
			return selectedView.getUrlParamAndValue();
		}
		// null on error
		return null;
	}

	/**
	 * Creates a form row using a toggle button and input field.
	 * @param context Context
	 * @param inputEnabled Whether the input field allows text input or not
	 * @param toggleText Text to be shown in toggle button
	 * @param inputHint Text for input hint
	 * @param warningText Warning text if input is enabled
	 * @param inputValue Initial value of the input field
	 * @return The new row View
	 */
	FormRowView createToggleField(final Context context, final boolean inputEnabled, final String toggleText, final String inputHint, final String warningText, final String inputValue) {
		// params: margin bottom
		final int marginBottomPx = getResources().getDimensionPixelSize(DimenRes.formRowMarginBottom);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.bottomMargin = marginBottomPx;
		FormToggleInputField toggleField = new FormToggleInputField(context);
		toggleField.setLayoutParams(params);

		// style
		// remove all visual formatting & spacing from the individual field & error
		toggleField.setPadding(0,0,0,0);

		// setup editable-widget
		toggleField.setEditable(inputEnabled);
		toggleField.setHintText(inputHint);
		toggleField.setToggleText(toggleText);
		toggleField.setErrorText(warningText);
		if (inputEnabled && warningText != null) {
			// if this is a "Yes" field with an agentname field that needs validation,
			// then validate it
			toggleField.setValidation("length", 2, true);
		}
		// Any later selection of this field deselects its siblings through onSelectionChanged.
		toggleField.setOnSelectionChangedListener(this);

		// set initial field value
		if (inputValue != null) {
			toggleField.setText(inputValue);
		}

		return toggleField;
	}

	void initChildren(final Context context, final String errorText, final String role) {
		// create a container for form widgets
		setId(ViewIds.formToggleGroup);

		// In an agent-branded app with the "agent" role, the whole group is hidden and the stored
		// agent name is preselected.
		boolean hidden = AgentUtils.isAgentAppBranded() && "agent".equalsIgnoreCase(role);

		// *** Agent Name ***

		FormRowView agentNameField = createToggleField(context, true, "Yes", "Agent's Name", "Please enter your agent's name", null);
		agentNameField.setId(ViewIds.formToggleAgentName);
		agentNameField.setUrlParam("agent_name");
		if (hidden) {
			final SharedPreferences prefs = BaseApplication.getSharedPreferences();
			final String agentName = prefs.getString("agentName", "");
			// setText on this editable field runs its watcher, which re-derives selection from the
			// text length. A non-empty stored name keeps the row selected.
			agentNameField.setSelected(true);
			agentNameField.setText(agentName);
		}
		addView(agentNameField);

		// *** Not Working with an Agent ***

		FormRowView noAgentField = createToggleField(context, false, "No", "I'm not working with an agent.", null, "false");
		noAgentField.setId(ViewIds.formToggleNoAgent);
		noAgentField.setUrlParam("exclusive_with_broker");
		addView(noAgentField);

		// *** Working with Agent at an Alternative Company ***

		FormRowView alternateAgentField = createToggleField(context, false, "No", "I'm working with another company.", null, "true");
		alternateAgentField.setId(ViewIds.formToggleOtherCompany);
		alternateAgentField.setUrlParam("exclusive_with_broker");
		addView(alternateAgentField);

		// *** Error Text ***

		if (!TextUtils.isEmpty(errorText)) {
			defaultErrorText = errorText;

			errorView = createErrorView(context, errorText);
			addView(errorView);
		}

		setVisibility(hidden ? View.GONE : View.VISIBLE);
	}

	/**
	 * The superclass casts to SavedState, so the Bundle written in onSaveInstanceState must be
	 * unwrapped first.
	 */
	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle)state;

			defaultErrorText = bundle.getString("defaultErrorText");

			state = bundle.getParcelable("superState");
		}
		super.onRestoreInstanceState(state);
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Bundle state = new Bundle();
		state.putParcelable("superState", super.onSaveInstanceState());
		state.putString("defaultErrorText", defaultErrorText);
		return state;
	}
}
