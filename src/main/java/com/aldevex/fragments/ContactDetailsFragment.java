/*
 * Shows one contact's details and lets the user open its carts, saved searches and auto emails as
 * property searches. The contact comes from the arguments on first creation, or from the retrieved
 * data object after a restore; createContentView then inflates the layout and bindContact fills
 * it, and it binds again after a login finishes. Tapping a cart row starts a CartLoadTask, which
 * fetches the cart's ids off the main thread and hands them to handleCartResults. That turns them
 * into filter criteria and posts an AnnotationEvent.
 */
package com.aldevex.fragments;

import android.content.ActivityNotFoundException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.aldevex.FilterCriteria;
import com.aldevex.ViewIds;
import com.aldevex.LayoutIds;
import com.aldevex.StringIds;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.apis.ApiManager;
import com.aldevex.apis.IMraContact;
import com.aldevex.apis.MraCartInfo;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.EventBusHelper;
import com.aldevex.events.TextEvent;
import com.aldevex.search.SearchCriteriaFactory;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.EmailValidator;
import com.aldevex.util.PhoneUtils;
import com.aldevex.views.ContactMenuOption;

import java.util.ArrayList;
import java.util.List;
import timber.log.Timber;

public class ContactDetailsFragment extends BaseApiDialogFragment<IMraContact> {
    public static final String TAG = ContactDetailsFragment.class.getSimpleName();
	private View rootView3;
	
	/**
	 * Loads the ids behind one cart, saved search or auto email row; the same MraCartInfo is
	 * passed both to the constructor and to execute, so cartInfo and params[0] refer to one
	 * object.
	 */
	class CartLoadTask extends AsyncTask<MraCartInfo, Void, Exception> {
		private MraCartInfo cartInfo;
		private List<String> results = new ArrayList<String>();
		public CartLoadTask(MraCartInfo cartInfo) {
			this.cartInfo = cartInfo;
		}
		@Override
		protected Exception doInBackground(MraCartInfo...params) {
			try {
				// Any failure is returned instead of thrown, so onPostExecute on the main thread
				// can report it.
				results = ApiManager.getInstance().getCartIds(params[0]);
			}
			catch (Exception e) {
				return e;
			}
			return null;
		}
		@Override
		public void onPostExecute(Exception ex) {
            handleException(ex);
			if(ex == null && results != null) {
				handleCartResults(results, cartInfo);
			}

            setRetrievedDataObject(contact);
            setException(ex);
        }
	};
	
	/**
	 * Holds the most recent load only, so onStop can stop it; each tap on a row replaces it.
	 */
	protected CartLoadTask cartLoadTask;
	
	protected IMraContact contact;
	
	protected void showNoPropertiesToast() {
		if(getActivity() != null) {
			Toast.makeText(getActivity(), getString(StringIds.noPropertiesMessage), Toast.LENGTH_SHORT).show();	
		}		
	}
	
	/**
	 * Builds one tappable row whose text carries the count only when it is positive: value
	 * "Favorites" with count 3 gives "Favorites (3)", count 0 gives just "Favorites". Returns null
	 * when there is no parent or no cart info.
	 */
	private View createCartView(MraCartInfo cartInfo, ViewGroup parent) {
		if(parent != null && cartInfo != null) {
			TextView item = (TextView) View.inflate(parent.getContext(), LayoutIds.cartListItem, null);
			int count = cartInfo.getCount();
			item.setText(cartInfo.getValue() + (count > 0 ? " (" + count + ")" : ""));
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cartLoadTask = new CartLoadTask(cartInfo);
					cartLoadTask.execute(cartInfo);

					HsAnalytics.trackEvent("mls integration", "view contact cart", "from mls menu");
				}				
			});
			return item;
		}
		return null;		
	}
	
	/**
	 * Returns true whenever the list is non-empty and the container exists, even if no row could
	 * be built; the container is made visible only once a row is actually added.
	 */
	private boolean addCartViews(List<MraCartInfo> carts, int containerID) {
		ViewGroup container = (ViewGroup) rootView3.findViewById(containerID);
		if(carts != null && carts.size() > 0 && container != null) {
			for(int i = 0; i < carts.size(); i++) {
				View v = createCartView(carts.get(i), container);
				if(v != null) {
					container.addView(v);
					container.setVisibility(View.VISIBLE);
				}
			}	
			return true;
		}	
		return false;
	}
	
	/**
	 * Editing needs arguments that do not set is_read_only, plus a contact API; a missing flag
	 * counts as editable.
	 */
	public boolean canEditContact() {
		return getArguments() != null &&
				getArguments().getBoolean("is_read_only", false) == false &&
				ApiManager.getInstance().hasContactApi();
	}
	
	/**
	 * The row is shown and dials on tap only for a valid number outside alert dialog mode;
	 * otherwise it is hidden. It returns false when shown and true when hidden or missing.
	 */
	private boolean bindPhoneRow(int rowId, String label, String phone, boolean isDialog) {
        TextView row = (TextView) rootView3.findViewById(rowId);
        if(row != null){
            if(PhoneUtils.isValidPhoneNumber(phone, true) && !isDialog){
                row.setText(label + " " + PhoneUtils.formatPhoneNumber(phone));
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(getActivity() != null) {
                            PhoneUtils.showContactDialog(getActivity(), PhoneUtils.formatPhoneNumber(phone), null);
                        }
                    }
                });
                row.setVisibility(View.VISIBLE);
                return false;
            }
            else{
                row.setVisibility(View.GONE);
            }
        }
        return true;
    }
	
	private void bindContact(final IMraContact contact) {
        // Posted before the view check, so the display name event goes out even when no layout has
        // been inflated yet.
        EventBusHelper.postEvent(new TextEvent(contact.getDisplayName(), true));

        View rootView = rootView3;
        if(rootView == null)
            return;

        TextView nameText = (TextView) rootView.findViewById(ViewIds.contactNameText);
        if(nameText != null) {
            nameText.setText(contact.getDisplayName());
        }

        String mobile = contact.getCellPhone();
        bindPhoneRow(ViewIds.mobilePhoneRow, "Mobile #", mobile, isAlertDialog());
        // Counts a valid number even when alert dialog mode hides its row, so the flag reflects
        // the data rather than what is visible.
        boolean hasPhoneNumber = PhoneUtils.isValidPhoneNumber(mobile, true);

        String work = contact.getOfficePhone();
        bindPhoneRow(ViewIds.workPhoneRow, "Work #", work, isAlertDialog());
        hasPhoneNumber |= PhoneUtils.isValidPhoneNumber(work, true);

        String home = contact.getPrimaryPhone();
        bindPhoneRow(ViewIds.homePhoneRow, "Home #", home, isAlertDialog());
        hasPhoneNumber |= PhoneUtils.isValidPhoneNumber(home, true);

        final String email = contact.getEmailAddress();
        TextView emailRow = (TextView) rootView3.findViewById(ViewIds.emailRow);
        if(emailRow != null && !TextUtils.isEmpty(email)) {
            // In alert dialog mode the email row stays hidden but still gets its text and tap
            // handler.
            emailRow.setVisibility(isAlertDialog() ? View.GONE : View.VISIBLE);
            emailRow.setText("Email " + email);
            emailRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        EmailValidator.sendEmail(getActivity(), email);
                    } catch (ActivityNotFoundException e) {
                        showErrorMessage(getString(StringIds.emailNotAvailableMessage), false);
                    }
                }
            });
        }

        // Hides the fallback label as soon as any valid phone or a non-empty email exists.
        if(hasPhoneNumber | !TextUtils.isEmpty(email)) {
            View noEmailLabel = rootView3.findViewById(ViewIds.noEmailLabel);
            if(noEmailLabel != null) {
                noEmailLabel.setVisibility(View.GONE);
            }
        }

        View editButton = rootView3.findViewById(ViewIds.editButton);
        if(editButton != null && canEditContact()) {
            editButton.setVisibility(View.VISIBLE);
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    EditContactFragment fragment = EditContactFragment.newInstance(contact);
                    FragmentTransactions.showFragment(getFragmentManager(), fragment);
                }

            });
        }

		// hasContent is reused below for each later section and only ever reflects the section
		// just added.
		boolean hasContent = addCartViews(contact.getCarts(), ViewIds.cartsContainer);
		
		// The labels below are shown only when their section has no entries
		View cartsLabel = rootView3.findViewById(ViewIds.cartsLabel);
		if(cartsLabel != null){
			cartsLabel.setVisibility(!hasContent ? View.VISIBLE : View.GONE);
		}

        // Saved searches need the Matrix API and auto emails need Matrix to be ready; when the
        // condition fails, that section's header, label and container are all hidden.
        ApiManager apiManager = ApiManager.getInstance();
        if(apiManager.isMatrixApi()){
			List<MraCartInfo> savedSearches = contact.getObjects(IMraContact.Type.SavedSearches);
			hasContent = addCartViews(savedSearches, ViewIds.savedSearchesContainer);
						
			View savedSearchesLabel = rootView3.findViewById(ViewIds.savedSearchesLabel);
			if(savedSearchesLabel != null){
				savedSearchesLabel.setVisibility(!hasContent ? View.VISIBLE : View.GONE);
			}            
        }
        else {
        	setSavedSearchesVisible(false);
        }      
        
        if(apiManager.isMatrixReady()){
			List<MraCartInfo> autoEmails = contact.getObjects(IMraContact.Type.AutoEmails);
			hasContent = addCartViews(autoEmails, ViewIds.autoEmailsContainer);
						
			View autoEmailsLabel = rootView3.findViewById(ViewIds.autoEmailsLabel);
			if(autoEmailsLabel != null){
				autoEmailsLabel.setVisibility(!hasContent ? View.VISIBLE : View.GONE);
			}
        }
        else {
        	setAutoEmailsVisible(false);        	
        }       
    }
	
	/**
	 * Stores the read-only flag and the contact in the arguments so both survive recreation of the
	 * fragment.
	 */
	public static ContactDetailsFragment newInstance(IMraContact contact, boolean isReadOnly) {
		ContactDetailsFragment instance = new ContactDetailsFragment();
		Bundle args = new Bundle();
		args.putBoolean("is_read_only", isReadOnly);
		args.putParcelable("contact", contact);
		instance.setArguments(args);
		return instance;
	}
	
	@Override
    public int getTitleResId() {
        return StringIds.contactDetailsTitle;
    }

    @Override
    public int getPhoneStyle() {
        return ViewIds.contactDetailsStyle;
    }

    @Override
    public void onLoginStarted() {
        EventBusHelper.postEvent(ContactMenuOption.SELECT_DEFAULT);
    }

    @Override
    public void onLoginFinished() {
        // Binds again after login so the sections that depend on ApiManager state reflect the new
        // session.
        bindContact(contact);
    }

    @Override
    public void onLoginFailed() {
        showLoginDialog(this);
    }
	
	/**
	 * Empty results show a toast instead of opening a search. The title is prefixed with the first
	 * name when there is one: first name "Ann" and value "Favorites" give "Ann's Favorites".
	 */
	protected void handleCartResults(List<String> ids, MraCartInfo cartInfo) {
		if(ids.size() > 0) {
            Timber.d("Loaded " + ids.size() + " properties");

            String title = cartInfo.getValue();
            if(!TextUtils.isEmpty(contact.getFirstName())) {
                title = String.format("%s's %s", contact.getFirstName(), title);
            }

            FilterCriteria criteria;
            // Saved search and auto email rows become saved-search criteria; every other cart type
            // becomes cart criteria.
            if(cartInfo.getCartType() == MraCartInfo.CartType.SavedSearch || cartInfo.getCartType() == MraCartInfo.CartType.AutoEmail)
            	criteria = SearchCriteriaFactory.createSavedSearchCriteria(title, ids);
            else
            	criteria = SearchCriteriaFactory.createCartCriteria(title, ids);

            // The contact is set on ApiManager before the event is posted, so whatever handles the
            // search can see which contact it belongs to.
            ApiManager.getInstance().setContact(contact);
			EventBusHelper.postEvent(new AnnotationEvent(criteria));
		}
		else {
			showNoPropertiesToast();
		}
	}
	
    /**
     * Hides or shows the auto email header, label and container together; it does nothing before
     * the layout exists.
     */
    protected void setAutoEmailsVisible(boolean visible){
        if(rootView3 != null){
        	View notesHeader = rootView3.findViewById(ViewIds.autoEmailsHeader);
        	if(notesHeader != null){
        		notesHeader.setVisibility(visible ? View.VISIBLE : View.GONE);
        	}
        	View notesLabel = rootView3.findViewById(ViewIds.autoEmailsLabel);
        	if(notesLabel != null){
        		notesLabel.setVisibility(visible ? View.VISIBLE : View.GONE);
        	}
            View notesContainer = rootView3.findViewById(ViewIds.autoEmailsContainer);
            if(notesContainer != null){
            	notesContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
            }    
        }
    }
    
    /**
     * Same as setAutoEmailsVisible, applied to the saved searches header, label and container.
     */
    protected void setSavedSearchesVisible(boolean visible) {
        if(rootView3 != null){
        	View notesHeader = rootView3.findViewById(ViewIds.savedSearchesHeader);
        	if(notesHeader != null){
        		notesHeader.setVisibility(visible ? View.VISIBLE : View.GONE);
        	}
        	View notesLabel = rootView3.findViewById(ViewIds.savedSearchesLabel);
        	if(notesLabel != null){
        		notesLabel.setVisibility(visible ? View.VISIBLE : View.GONE);
        	}
            View notesContainer = rootView3.findViewById(ViewIds.savedSearchesContainer);
            if(notesContainer != null){
            	notesContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
            }           
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a restore, the contact comes from the retrieved data object and is kept only if
        // that object is non-null; on first creation it comes from the arguments and is stored as
        // the retrieved data.
        if(savedInstanceState != null) {
        	IMraContact retrievedId = getRetrievedDataObject();
        	if(retrievedId != null) {
        		contact = retrievedId;
        	}
        }
        else {
        	if(getArguments() != null) {
            	contact = getArguments().getParcelable("contact");
            	setRetrievedDataObject(contact);
            }
        }
    }
    
    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("contact", contact);
	}

    @Override
    public void onStop() {
    	super.onStop();
    	// Stops any cart load still pending when the screen stops; cartLoadTask is null until a
    	// row has been tapped.
    	TaskUtils.cancelTask(cartLoadTask, true);
    }

	@Override
	public String getScreenName() {
    	return TAG;
	}

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        rootView3 = inflater.inflate(LayoutIds.contactDetailsLayout, container, false);
        // Without a contact the inflated layout keeps its default contents.
        if(contact != null)
            bindContact(contact);
        
        return rootView3;
    }
	
}
