/*
 * A dialog fragment that creates, edits or deletes a contact through ApiManager. newInstance packs
 * the contact and an add-or-edit flag into the arguments, and onCreate reads them back.
 * createContentView fills the form and wires the save and delete buttons to saveContact.
 * saveContact validates the six fields, marking errors on their input layouts, then starts
 * SaveContactTask; its background call writes to the server and its onPostExecute navigates and
 * hands the result to the base class. Every field helper looks views up in rootView4, so none may
 * run before createContentView.
 */
package com.aldevex.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputLayout;
import com.aldevex.LayoutIds2;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.apis.ApiManager;
import com.aldevex.apis.IMraContact;
import com.aldevex.events.EventBusHelper;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.EmailValidator;
import com.aldevex.util.PhoneUtils;
import com.aldevex.util.ViewUtils2;
import com.aldevex.views.ContactMenuOption;

public class EditContactFragment extends BaseApiDialogFragment<IMraContact> {

	public static final String TAG = EditContactFragment.class.getSimpleName();

	/**
	 * True when the contact was null or had an empty id; it picks create over edit in the task and
	 * the title, and it hides the delete button.
	 */
	protected boolean addContact;
	protected IMraContact contact;
	/**
	 * At most one save runs at a time: saveContact cancels the previous task before starting
	 * another, and onStop cancels it too.
	 */
	protected SaveContactTask saveTask;
	private View rootView4;

	private void clearError(int viewId) {
		showError(viewId, null);
	}

	/**
	 * Returns trimmed text, or "" when the view or its text is missing, so validation never sees
	 * null; for example "  Ann " becomes "Ann".
	 */
	private String getFieldText(int viewId) {
		TextView tv = (TextView) rootView4.findViewById(viewId);
		String s = "";
		if ((tv != null) && (tv.getText() != null)) s = tv.getText().toString().trim();
		return s;
	}

	public static EditContactFragment newInstance(IMraContact contact) {
		EditContactFragment f = new EditContactFragment();
		Bundle b = new Bundle();
		b.putParcelable("com.aldevex.CONTACT", contact);
		// A contact whose id is null or "" counts as new, as does a null contact.
		boolean addContact = (contact==null) || TextUtils.isEmpty(contact.getId());
		b.putBoolean("add_contact", addContact);
		f.setArguments(b);
		return f;
	}

	private void setFieldText(int viewId, String text) {
		TextView tv = (TextView) rootView4.findViewById(viewId);
		if (tv != null) tv.setText(text);
	}

	/**
	 * A null message turns the layout's error slot off, and any other message turns it on and
	 * shows it; viewId must name a TextInputLayout or the cast throws.
	 */
	private void showError(int viewId, String s) {
		TextInputLayout til = (TextInputLayout)rootView4.findViewById(viewId);
		if (til != null) {
			til.setErrorEnabled(s != null);
			til.setError(s);
		}
	}

	/**
	 * When isSupported is true, the address goes straight to EmailValidator, so EmailValidator
	 * alone decides whether an empty one passes; otherwise an empty address is accepted.
	 */
	private boolean isValidEmail(String email) {
		if (ApiManager.getInstance().isSupported()) return EmailValidator.isValidEmail(email);
		return TextUtils.isEmpty(email) || EmailValidator.isValidEmail(email);
	}

	private boolean isNotEmpty(String s) {
		return !TextUtils.isEmpty(s);
	}

	/**
	 * An empty phone counts as valid; only non-empty numbers are checked by PhoneUtils.
	 */
	private boolean isValidPhone(String phone) {
		return TextUtils.isEmpty(phone) || PhoneUtils.isValidPhoneNumber(phone, true);
	}

	@Override
	public int getPhoneStyle() {
		return ViewIds.contactContainer;
	}

	@Override
	public int getTitleResId() {
		// Re-reads the flag from the arguments so the title is right even before onCreate has run.
		if (getArguments() != null) addContact = getArguments().getBoolean("add_contact");
		return addContact ? StringIds.addContactTitle : StringIds.editContactTitle;
	}

	@Override
	public void onLoginStarted() {
		EventBusHelper.postEvent(ContactMenuOption.SELECT_DEFAULT);
	}

	/**
	 * Reads all fields first, then hides the keyboard and cancels any earlier save. Delete asks
	 * for confirmation and runs the task without parameters; save runs the task only when every
	 * check passes.
	 */
	protected void saveContact(final String id, boolean delete) {
		String firstName = getFieldText(ViewIds.firstNameInput);
		String lastName = getFieldText(ViewIds.lastNameInput);
		String email = getFieldText(ViewIds.emailInput);
		String primaryPhone = getFieldText(ViewIds.primaryPhoneInput);
		String officePhone = getFieldText(ViewIds.officePhoneInput);
		String cellPhone = getFieldText(ViewIds.cellPhoneInput);

		ViewUtils2.hideKeyboard(rootView4);
		TaskUtils.cancelTask(saveTask, true);

		if (delete) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Delete Contact?");
			builder.setMessage("Are you sure you want to delete "+firstName+" "+lastName+" from your contacts list? This action cannot be undone.");
			builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The delete task gets no params; doInBackground reads params only on the save
					// path.
					saveTask = new SaveContactTask(id, true);
					saveTask.execute();
					HsAnalytics.trackEvent("mls integration", "delete contact");
				}
			});
			builder.setNegativeButton("Cancel", null);
			builder.show();
		} else {
			// Each check runs even after an earlier failure, so every field's error is set or
			// cleared in the same pass.
			boolean error = false;

			if (!isNotEmpty(firstName)) {
				showError(ViewIds.firstNameLayout, "First name is required");
				error = true;
			} else clearError(ViewIds.firstNameLayout);

			if (!isNotEmpty(lastName)) {
				showError(ViewIds.lastNameLayout, "Last name is required");
				error = true;
			} else clearError(ViewIds.lastNameLayout);

			if (!isValidEmail(email)) {
				showError(ViewIds.emailLayout, "Email address isn't valid");
				error = true;
			} else clearError(ViewIds.emailLayout);

			// phoneRequired becomes true once any phone is both valid and non-empty; with only a
			// valid cell number it is true, but an invalid office number still sets error.
			boolean phoneRequired = false;

			if (!isValidPhone(primaryPhone)) {
				showError(ViewIds.primaryPhoneLayout, "Phone number isn't valid");
				error = true;
			} else {
				phoneRequired |= !TextUtils.isEmpty(primaryPhone);
				clearError(ViewIds.primaryPhoneLayout);
			}

			if (!isValidPhone(officePhone)) {
				showError(ViewIds.officePhoneLayout, "Phone number isn't valid");
				error = true;
			} else {
				phoneRequired |= !TextUtils.isEmpty(officePhone);
				clearError(ViewIds.officePhoneLayout);
			}

			if (!isValidPhone(cellPhone)) {
				showError(ViewIds.cellPhoneLayout, "Phone number isn't valid");
				error = true;
			} else {
				phoneRequired |= !TextUtils.isEmpty(cellPhone);
				clearError(ViewIds.cellPhoneLayout);
			}

			// While isMatrixActive is true and no valid non-empty phone was entered, the error
			// goes to the general message rather than to a field.
			if (!phoneRequired && ApiManager.getInstance().isMatrixActive()) {
				showErrorMessage("At least one phone number is required to add a new contact.", false);
				error = true;
			}

			if (!error) {
				saveTask = new SaveContactTask(id, false);
				// The order of these arguments must match the indices 0 to 5 read in
				// doInBackground.
				saveTask.execute(firstName, lastName, email, primaryPhone, officePhone, cellPhone);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			contact = getArguments().getParcelable("com.aldevex.CONTACT");
			addContact = getArguments().getBoolean("add_contact");
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// A cancelled AsyncTask runs onCancelled instead of onPostExecute, so no navigation
		// happens after the fragment stops.
		TaskUtils.cancelTask(saveTask, true);
		ViewUtils2.hideKeyboard(rootView4);
	}

	@Override
	public void onLoginFinished() {
		// Retries the save after login with the contact's id, or with null when there is no
		// contact.
		saveContact(contact!=null ? contact.getId() : null, false);
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView4 = inflater.inflate(LayoutIds2.fragmentEditContact, container, false);
		// Captured once for both button listeners; "" when there is no contact.
		final String id = (contact!=null) ? contact.getId() : "";

		// Fields are pre-filled only when editing an existing contact.
		if ((contact != null) && !addContact) {
			setFieldText(ViewIds.firstNameInput, contact.getFirstName());
			setFieldText(ViewIds.lastNameInput, contact.getLastName());
			setFieldText(ViewIds.emailInput, contact.getEmailAddress());
			setFieldText(ViewIds.primaryPhoneInput, contact.getPrimaryPhone());
			setFieldText(ViewIds.officePhoneInput, contact.getOfficePhone());
			setFieldText(ViewIds.cellPhoneInput, contact.getCellPhone());
		}

		TextView tv = (TextView) rootView4.findViewById(ViewIds.dialogTitle);
		if (tv!=null) tv.setText(getTitleResId());

		View view = rootView4.findViewById(ViewIds.saveButton);
		if (view!=null) view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveContact(id, false);
			}
		});

		// The delete button appears only for an existing contact while isReadOnly is true.
		if (!addContact && ApiManager.getInstance().isReadOnly()) {
			view = rootView4.findViewById(ViewIds.deleteButton);
			if (view!=null) {
				view.setVisibility(View.VISIBLE);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						saveContact(id, true);
					}
				});
			}
		}

		return rootView4;
	}

	@Override
	public String getScreenName() {
		return TAG;
	}

	@Override
	public void onLoginFailed() {
		showLoginDialog(this);
	}

	/**
	 * Inner class: it reads the fragment's addContact when it runs and reports through the
	 * fragment's base methods.
	 */
	class SaveContactTask extends AsyncTask<String, Void, Exception> {

		private String contactId;
		private IMraContact savedContact;
		private boolean delete = false;
		private ProgressDialog pd;

		public SaveContactTask(String id, boolean delete) {
			this.contactId = id;
			this.delete = delete;
		}

		@Override
		protected Exception doInBackground(String... params) {
			try {
				ApiManager api = ApiManager.getInstance();

				if (delete) api.deleteContact(contactId);
				else {
					String firstName = params[0];
					String lastName = params[1];
					String email = params[2];
					String primaryPhone = PhoneUtils.formatPhoneNumber(params[3]);
					String officePhone = PhoneUtils.formatPhoneNumber(params[4]);
					String cellPhone = PhoneUtils.formatPhoneNumber(params[5]);

					if (addContact) {
						savedContact = api.createContact(firstName, lastName, email, primaryPhone, officePhone, cellPhone);
						HsAnalytics.trackEvent("mls integration", "add contact");
					} else {
						savedContact = api.editContact(contactId, firstName, lastName, email, primaryPhone, officePhone, cellPhone);
						HsAnalytics.trackEvent("mls integration", "edit contact");
					}
				}

			} catch (Exception ex) {return ex;}
			return null;
		}

		@Override
		protected void onPostExecute(Exception ex) {
			if (pd != null) pd.dismiss();
			handleException(ex);

			if (ex==null) {
				FragmentManager fm = getFragmentManager();
				if (addContact) dismissDialog();
				else if (!delete) {
					FragmentTransactions.popBackStackTo(fm, ContactDetailsFragment.TAG);
				}

				MyContactsFragment f = (MyContactsFragment) FragmentTransactions.findFragmentByTag(fm, MyContactsFragment.TAG);
				if (f != null) f.updateContact(savedContact);
				FragmentTransactions.showFragment(fm, ContactDetailsFragment.newInstance(savedContact, false));
			}

			// Runs after both success and failure, so the base class always holds the latest
			// exception and result.
			setException(ex);
			setRetrievedDataObject(savedContact);
		}

		@Override
		protected void onCancelled() {
			if (pd != null) pd.dismiss();
		}

		@Override
		protected void onPreExecute() {
			// The progress dialog is shown only while attached; pd stays null otherwise, and both
			// dismiss calls check for that.
			if (getActivity() != null) pd = ProgressDialog.show(getActivity(), "", getStringIfAttached(delete ? StringIds.deletingContact : StringIds.savingContact));
		}
	}
}
