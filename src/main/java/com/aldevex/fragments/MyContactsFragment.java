/*
 * Shows the user's contacts in a list that is loaded from ApiManager on a background task. A tap
 * either posts the pending SaveToEvent with the chosen contact's id, or saves the contact in the
 * background and then opens its details. The factory arguments decide whether the header is
 * hidden, whether editing is allowed and whether a SaveToEvent is pending. onStop cancels both
 * tasks, and onStart restarts the list load if it finds that task cancelled. The loaded list and
 * any error are stored through the base class, so a recreated fragment can refill its adapter
 * without reloading.
 */
package com.aldevex.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.aldevex.LayoutIds2;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.adapters.BaseApiAdapter;
import com.aldevex.analytics.AnalyticsEvent;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.apis.ApiManager;
import com.aldevex.apis.IMraContact;
import com.aldevex.apis.savelisting.ContactLastNameComparator;
import com.aldevex.events.EventBusHelper;
import com.aldevex.events.SaveToEvent;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.views.ContactMenuOption;

import java.util.ArrayList;
import java.util.List;

public class MyContactsFragment extends BaseApiDialogFragment<IMraContact> {
	/**
	 * Serves both as the analytics screen name and as the tag showContactDetails uses to look up
	 * the list fragment.
	 */
	public static final String TAG = MyContactsFragment.class.getSimpleName();
	
	private View fab;
	/**
	 * Copied from the "read_only" argument in createContentView and passed on to
	 * ContactDetailsFragment; canEdit reads the argument itself instead of this field.
	 */
	private boolean readOnly;
	/**
	 * Non-null while a list load is pending or after it was cancelled; onPostExecute sets it back
	 * to null, and onStart treats a cancelled one as the signal to reload.
	 */
	protected LoadContactsTask loadContactsTask;
	/**
	 * When set, a tap hands the chosen contact back through this event instead of opening the
	 * contact's details.
	 */
	private SaveToEvent saveToEvent;
	private ContactLoadTask contactLoadTask;
	protected ContactsAdapter contactsAdapter;
	
	/**
	 * Creates a new instance of MyContactsFragment that lets the user choose a contact 
	 * to associate with the {@link SaveToEvent} that was passed in.  
	 * When using this instance, the header title will be hidden.
	 * @param event The {@link SaveToEvent} for which the user is choosing a contact.
	 * @return An initialized MyContactsFragment in read only mode.
	 */
	public static MyContactsFragment newForSaveToEvent(SaveToEvent event) {
		MyContactsFragment fragment = new MyContactsFragment();
		Bundle args = new Bundle();
		args.putBoolean("hide_header", true);
		args.putBoolean("read_only", true);
		args.putParcelable("save_to_event", event);
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Keeps the header visible; the caller chooses only the read-only flag.
	 */
	public static MyContactsFragment newReadOnlyInstance(boolean readOnly) {
		return newInstance(false, readOnly);
	}
	
	public static MyContactsFragment newInstance(boolean hideHeader, boolean readOnly) {
		MyContactsFragment fragment = new MyContactsFragment();
		Bundle args = new Bundle();
		args.putBoolean("hide_header", hideHeader);
		args.putBoolean("read_only", readOnly);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public int getPhoneStyle() {
		return ViewIds.contactsPhoneStyle;
	}
	
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// Screen tracking needs an activity, so it is skipped when none is attached.
		if (getActivity() != null) {
			HsAnalytics.trackScreen(getActivity(), "mls contacts");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.contactsAdapter = new ContactsAdapter();
		// On recreation the stored list is reused; the contacts are loaded again only when no list
		// was kept and handleCurrentException(true) returns false.
		if (savedInstanceState != null) {
			List<IMraContact> contacts = getRetrievedDataList();
			if (contacts != null) {
				contactsAdapter.addContacts(contacts);
			} else if (!handleCurrentException(true)) {
				loadContacts();
			}
		} else {
			loadContacts();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// A load that onStop cancelled is restarted here; a finished load has already cleared the
		// field, so it is not repeated.
		if (loadContactsTask != null && loadContactsTask.isCancelled()) loadContacts();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Cancelling both tasks stops their results from reaching a stopped fragment, because
		// AsyncTask runs onCancelled instead of onPostExecute; onStart restarts only the list
		// load.
		TaskUtils.cancelTask(loadContactsTask, true);
		TaskUtils.cancelTask(contactLoadTask, true);
	}
	
	@Override
	public int getTitleResId() {
		return StringIds.myContactsTitle;
	}
	
	@Override
	public void onLoginStarted() {
		// Posts the default menu choice on the event bus and closes this screen when it is shown
		// as an alert dialog.
		EventBusHelper.postEvent(ContactMenuOption.SELECT_DEFAULT);
		if (isAlertDialog()) {
			dismissDialog();
		}
	}
	
	@Override
	public void onLoginFinished() {
		loadContacts();
	}
	
	@Override
	public void onLoginFailed() {
		showLoginDialog(this);
	}
	
	/**
	 * Called on the fragment that showContactDetails finds by tag, so the list entry matches the
	 * contact that was just saved.
	 */
	public void updateContact(IMraContact contact) {
		if (contactsAdapter != null) {
			contactsAdapter.addOrReplaceContact(contact);
		}
	}
	
	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(LayoutIds2.fragmentMyContacts, container, false);
		if (rootView != null) {
			boolean hideHeader = false;
			Bundle args = getArguments();
			if (args != null) {
				// Arguments are read here and not in onCreate, so readOnly and saveToEvent keep
				// their defaults until the view is created.
				readOnly = args.getBoolean("read_only", false);
				hideHeader = args.getBoolean("hide_header", false);
				saveToEvent = args.getParcelable("save_to_event");
			}
			
			View header = rootView.findViewById(ViewIds.contactsHeader);
			if (header != null) {
				header.setVisibility(hideHeader ? View.GONE : View.VISIBLE);
			}
			
			fab = rootView.findViewById(ViewIds.addContactButton);
			if (fab != null && canEdit()) { 
				fab.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						EditContactFragment fragment = EditContactFragment.newInstance(null);
						FragmentTransactions.showFragment(getFragmentManager(), fragment);
					}
				});
			}
			
			ListView contactsList = (ListView) rootView.findViewById(android.R.id.list);
			contactsList.setAdapter(contactsAdapter);
			contactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Tapping the row that is already selected does nothing, so tapping row 3
					// twice opens it only once; selectedPosition is inherited from the base class.
					if (MyContactsFragment.this.selectedPosition != position) {
						MyContactsFragment.this.selectedPosition = position;
						IMraContact contact = (IMraContact) parent.getAdapter().getItem(position);
						onContactSelected(view, contact);
					}
				}
			});
			
			// When cancelTask(loadContactsTask, false) returns true, the loading state is shown
			// again for the new view; otherwise the add button appears once a stored list exists.
			if (TaskUtils.cancelTask(loadContactsTask, false)) {
				setAddButtonVisible(false);
				setEmptyStateVisible(true);
			} else if (getRetrievedDataList() != null) {
				setAddButtonVisible(true);
			}
		}
		return rootView;
	}
	
	public boolean canEdit() {
		// Editing needs arguments with read_only false and a remote API, so a fragment created
		// without arguments can never edit.
		return (getArguments() != null && !getArguments().getBoolean("read_only", false) && ApiManager.getInstance().hasRemoteApi());
	}
	
	/**
	 * Stores the new task where onStart, onStop and createContentView look for it.
	 */
	protected void loadContacts() {
		loadContactsTask = new LoadContactsTask();
		loadContactsTask.execute();
	}
	
	protected void onContactSelected(View view, IMraContact contact) {
		// With a pending SaveToEvent, the contact's id is sent as the event's note with code 4.
		// Otherwise any earlier save task is cancelled, so only the latest tap opens details.
		if (saveToEvent != null) {
			saveToEvent.setCode(4);
			saveToEvent.setNote(contact.getId());
			EventBusHelper.postEvent(saveToEvent);
		} else {
			TaskUtils.cancelTask(contactLoadTask, true);
			contactLoadTask = new ContactLoadTask(view);
			contactLoadTask.execute(contact);
		}
	}
	
	@Override
	public String getScreenName() {
		return TAG;
	}
	
	protected void showContactDetails(IMraContact contact, boolean fromMenu) {
		FragmentManager manager = getFragmentManager();
		// The fragment registered under TAG may be this one; its list receives the saved contact
		// before the details screen opens.
		MyContactsFragment contactsFragment = (MyContactsFragment) FragmentTransactions.findFragmentByTag(manager, MyContactsFragment.TAG);
		if (contactsFragment != null) { 
			contactsFragment.updateContact(contact);
		}
		
		ContactDetailsFragment fragment = ContactDetailsFragment.newInstance(contact, readOnly);
		FragmentTransactions.showFragment(manager, fragment);
		
		// Analytics is sent only when details come from a tap in the list, not for the contact
		// restored after a load.
		if (fromMenu) {
			HsAnalytics.trackEvent("mls integration", "view contact", "from mls menu");
			HsAnalytics.track(AnalyticsEvent.create("Connect MLS Contact Profile Opened"));
		}
	}
	
	protected void setAddButtonVisible(boolean visible) {
		// Without edit rights the button is left untouched. A FloatingActionButton uses show and
		// hide; any other view switches between VISIBLE and GONE.
		if (fab != null && canEdit()) {
			if (fab instanceof FloatingActionButton) {
				FloatingActionButton button = (FloatingActionButton) fab;
				if (visible) {
					button.show();
				} else {
					button.hide();					
				}
			} else {
				fab.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		}
	}
	
	/**
	 * Backs the list with an in-memory list of contacts; each row shows only the contact's display
	 * name.
	 */
	class ContactsAdapter extends BaseApiAdapter {
		private List<IMraContact> contacts = new ArrayList<IMraContact>();
		
		public ContactsAdapter() {
			super(MyContactsFragment.this.getActivity());
		}
		
		/**
		 * Adds the contact, or replaces it if it is already in the list, so no duplicates are kept.
		 */
		public void addOrReplaceContact(IMraContact contact) {				
			// contains and indexOf depend on IMraContact's equals. A new contact triggers a
			// re-sort by last name, while a replaced contact keeps its position.
			if (!contacts.contains(contact)) {
				contacts.add(contact);				
				ContactLastNameComparator.sortByLastName(contacts);
			} else {
				int index = contacts.indexOf(contact);
				contacts.set(index, contact);
			}
		}
		
		public void addContacts(List<IMraContact> contacts) {
			// Appends without sorting or checking for duplicates, then asks the list to redraw.
			this.contacts.addAll(contacts);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return contacts == null ? 0 : contacts.size(); 
		}

		@Override
		public Object getItem(int position) {
			return contacts.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused; only rows without a recycled view are inflated.
			if (convertView == null) {
				convertView = inflater.inflate(LayoutIds2.contactListItem, parent, false);
			}
			if (convertView != null) {
				TextView text = (TextView) convertView.findViewById(android.R.id.text1);
				if (text != null) {
					IMraContact contact = contacts.get(position);
					text.setText(contact.getDisplayName());
				}
			}
			return convertView;
		}
		
	}
	
	/**
	 * Fetches contacts off the main thread and returns any exception instead of throwing it, so
	 * onPostExecute handles success and failure on the UI thread.
	 */
	class LoadContactsTask extends AsyncTask<Void, Void, Exception> {
		
		private List<IMraContact> loadedContacts;
		
		@Override
		protected Exception doInBackground(Void... params) {
			try {
				loadedContacts = ApiManager.getInstance().getContacts();
				return null;
			} catch (Exception e) {
				return e;
			}
		}
		
		@Override
		protected void onPreExecute() {
			// While loading, the add button is hidden and setEmptyStateVisible(true) is applied;
			// onPostExecute turns it off again.
			setAddButtonVisible(false);
			setEmptyStateVisible(true);
		}
		
		@Override
		protected void onPostExecute(Exception e) {
			setEmptyStateVisible(false);
			handleException(e);
			// On success the contacts fill the adapter, and setLoadingVisible is turned on when
			// the list is null or empty. A contact held by ApiManager is opened if the fragment is
			// visible.
			if (e == null) {
				contactsAdapter.addContacts(loadedContacts);
				
				setLoadingVisible(loadedContacts == null || loadedContacts.size() == 0);
				setAddButtonVisible(true);
				
				IMraContact lastContact = ApiManager.getInstance().getContact();
				if (lastContact != null && isVisible()) {
					showContactDetails(lastContact, false);
				}
			} 
			// These steps run after success and failure alike. The held contact is cleared so it
			// opens at most once, the error and list are stored for a recreated fragment, and the
			// task field is cleared so onStart does not reload.
			ApiManager.getInstance().setContact(null);
			setException(e);
			setRetrievedDataList(loadedContacts);
			loadContactsTask = null;
		}
	}
	
	/**
	 * Saves the tapped contact through ApiManager in the background while showing progress on the
	 * tapped row, then opens details with the contact that saveContact returned.
	 */
	class ContactLoadTask extends AsyncTask<IMraContact, Void, Exception> {
		private View anchorView;
		private IMraContact contact;
		
		public ContactLoadTask(View anchorView) {
			this.anchorView = anchorView;
		}
		
		@Override
		protected Exception doInBackground(IMraContact... params) {
			try {
				contact = ApiManager.getInstance().saveContact(params[0]);
				return null;
			} catch (Exception e) {
				return e;
			}
		}
		
		@Override
		public void onPreExecute() {
			setProgressVisible(anchorView, true);
		}
		
		@Override
		public void onCancelled(Exception result) {
			// Progress is also cleared on cancel, because onPostExecute does not run after a
			// cancel.
			setProgressVisible(anchorView, false);
		}
		
		@Override
		public void onPostExecute(Exception exception) {
			setProgressVisible(anchorView, false);
			handleException(exception);
			
			if (exception == null) {
				showContactDetails(contact, true);
			}
		}
	}

}
