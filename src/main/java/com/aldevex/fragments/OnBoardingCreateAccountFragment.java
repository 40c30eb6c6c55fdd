/*
 * Collects first name, last name, email and a password entered twice, and hands them to a
 * SubmitListener as a JSON object; the fragment sends nothing itself. One TextWatcher on all five
 * fields enables submit only while isFormValid holds, and marks each field selected when it is
 * filled or, for email, valid. newInstanceWithDefaults turns defaults from JSON into arguments,
 * onCreate reads them into fields, and createContentView writes them into the inputs. After a
 * submit, the button stays disabled and progress stays visible until the caller invokes
 * resetLoadingState.
 */
package com.aldevex.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.aldevex.LayoutIds2;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.util.EmailValidator;
import com.aldevex.util.ViewUtils;
import com.aldevex.widgets.ProgressTextView;

public class OnBoardingCreateAccountFragment extends BaseDialogFragment {
	public static final String TAG = OnBoardingCreateAccountFragment.class.getSimpleName();

	public static interface SubmitListener {
		public void onSubmit(JsonElement json);
	}
	
	private EditText firstNameField;
	private EditText lastNameField;
	private EditText passwordField;
	private EditText emailField;
	private EditText confirmPasswordField;
	private ProgressTextView progressView;
	private Button submitButton;
	
	private SubmitListener listener;
	private String initialFirstName;
	private String initialLastName;
	private String initialEmail;
	private String initialPhone;
	
	/**
	 * Checks only that fields are filled and the email is well formed. Matching and length are
	 * checked in submitForm, so the button can be enabled for a form that submitForm still
	 * rejects.
	 */
	private boolean isFormValid() {
		return (passwordField.getText().length() > 0 && EmailValidator.isValidEmail(emailField.getText().toString()) && 
				firstNameField.getText().length() > 0 && lastNameField.getText().length() > 0 &&
				confirmPasswordField.getText().length() > 0);
	}
	
	public static OnBoardingCreateAccountFragment newInstance() {
		return new OnBoardingCreateAccountFragment();
	}
	
	public static OnBoardingCreateAccountFragment newInstanceWithDefaults(JsonObject json) {
		OnBoardingCreateAccountFragment fragment = new OnBoardingCreateAccountFragment();
		
		Bundle args = new Bundle();
		// Only keys that are present with non-null values become arguments; "first-name",
		// "last-name" and "sms" are stored as "firstName", "lastName" and "phoneNumber".
		if (json.has("email")) {
			JsonElement emailValue = json.get("email");
			if (!emailValue.isJsonNull()) {
				args.putString("email", emailValue.getAsString());
			}
		}
		if (json.has("first-name")) {
			JsonElement firstValue = json.get("first-name");
			if (!firstValue.isJsonNull()) {
				args.putString("firstName", firstValue.getAsString());
			}
		}
		if (json.has("last-name")) {
			JsonElement lastValue = json.get("last-name");
			if (!lastValue.isJsonNull()) {
				args.putString("lastName", lastValue.getAsString());
			}
		}
		if (json.has("sms")) {
			JsonElement phoneValue = json.get("sms");
			if (!phoneValue.isJsonNull()) {
				args.putString("phoneNumber", phoneValue.getAsString());
			}
		}
		if (json.has("username")) {
			JsonElement usernameValue = json.get("username");
			if (!usernameValue.isJsonNull()) {
				args.putString("username", usernameValue.getAsString());
			}
		}
		fragment.setArguments(args);
		return fragment;
	}
	
	private void submitForm() {
		ViewUtils.toggleKeyboardDelayed(getActivity(), getView(), false, 0);
		
		String confirmPassword = confirmPasswordField.getText().toString();
		// The mismatch check runs before the length check: "abc" with "abd" reports the mismatch,
		// while "abc" twice reports too short. Six characters is the shortest password accepted.
		if (!confirmPassword.equals(passwordField.getText().toString())) {
			showError(getString(StringIds.passwordsDoNotMatch));
		} else if (confirmPassword.length() < 6) {
			showError(getString(StringIds.passwordTooShort));
		} else {
			// Disabled before the listener runs; only resetLoadingState enables the button again.
			submitButton.setEnabled(false);
			progressView.setVisibility(View.VISIBLE);
			progressView.setIsLoading(true);
			
			String email = emailField.getText().toString();
			String firstName = firstNameField.getText().toString();
			String lastName = lastNameField.getText().toString();
			
			JsonObject json = new JsonObject();
			json.add("first-name", new JsonPrimitive(firstName));
			json.add("last-name", new JsonPrimitive(lastName));
			json.add("email", new JsonPrimitive(email));
			// The text from the confirm field is sent as the password; it equals the password
			// field once the check above has passed.
			json.add("password", new JsonPrimitive(confirmPassword));
			
			// Without a listener the form still enters the loading state.
			if (listener != null) {
				listener.onSubmit(json);
			}
		}
	}
	
	public void setListener(SubmitListener listener) {
		this.listener = listener;
	}
	
	public void showError(String errorMessage) {
		showAlertDialog(getString(StringIds.errorTitle), errorMessage, false);		
	}
	
	public void resetLoadingState() {
		// Uses views assigned in createContentView, so it must not be called before the view
		// exists.
		progressView.setIsLoading(false);
		progressView.setVisibility(View.GONE);
		submitButton.setEnabled(true);
	}
	
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		// Missing keys leave the initial values null, and setText(null) later shows an empty
		// field.
		if (getArguments() != null) {
			if (getArguments().containsKey("email")) {
				initialEmail = getArguments().getString("email");
			}
			if (getArguments().containsKey("firstName")) {
				initialFirstName = getArguments().getString("firstName");
			}
			if (getArguments().containsKey("lastName")) {
				initialLastName = getArguments().getString("lastName");
			}
			if (getArguments().containsKey("phoneNumber")) {
				initialPhone = getArguments().getString("phoneNumber");
			}
			if (getArguments().containsKey("username")) {
				getArguments().getString("username");
			}
		}
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Opens the keyboard on the first-name field, passing a delay argument of 1000.
		ViewUtils.toggleKeyboardDelayed(getActivity(), firstNameField, true, 1000);
	}
	
	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		View view = inflater.inflate(LayoutIds2.fragmentOnBoardingCreateAccount, container, false);
		
		TextWatcher validationWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs after every change in any of the five fields; all fields are assigned
				// before any watcher is attached, so none of them is null here.
				submitButton.setEnabled(isFormValid());
				firstNameField.setSelected(firstNameField.getText().length() > 0);
				lastNameField.setSelected(lastNameField.getText().length() > 0);
				passwordField.setSelected(passwordField.getText().length() > 0);
				emailField.setSelected(EmailValidator.isValidEmail(emailField.getText().toString()));
				confirmPasswordField.setSelected(confirmPasswordField.getText().length() > 0);
			}
		};
		
		submitButton = (Button) view.findViewById(ViewIds.createAccountButton);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				submitForm();
			}
		});
		
		// The phone number is only displayed and is never added to the submitted JSON.
		if (initialPhone != null) {
			// display the phone number if we have it
			view.findViewById(ViewIds.phoneNumberContainer).setVisibility(View.VISIBLE);
			((TextView) view.findViewById(ViewIds.phoneNumberText)).setText(initialPhone);
		}
		
		passwordField = (EditText) view.findViewById(ViewIds.passwordInput);
		emailField = (EditText) view.findViewById(ViewIds.emailInput);
		
		firstNameField = ((EditText) view.findViewById(ViewIds.firstNameInput));
		lastNameField = ((EditText) view.findViewById(ViewIds.lastNameInput));
		
		confirmPasswordField = ((EditText) view.findViewById(ViewIds.confirmPasswordInput));
		
		passwordField.addTextChangedListener(validationWatcher);
		emailField.addTextChangedListener(validationWatcher);
		
		firstNameField.addTextChangedListener(validationWatcher);
		lastNameField.addTextChangedListener(validationWatcher);
		confirmPasswordField.addTextChangedListener(validationWatcher);
		
		// Setting the defaults after the watcher is attached runs validation, so prefilled fields
		// are marked and the button state matches them.
		emailField.setText(initialEmail);
		firstNameField.setText(initialFirstName);
		lastNameField.setText(initialLastName);
		
		// submitForm and resetLoadingState depend on this view.
		progressView = ((ProgressTextView) view.findViewById(ViewIds.createAccountProgress));
		return view;
	}

	@Override
	public int getTitleResId() {
		return 0;
	}
	
	@Override
	public String getScreenName() {
		return TAG;
	}
	
}
