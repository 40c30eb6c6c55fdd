/*
 * Lists the user's MLS carts and acts on the one that is picked. CartListTask loads the carts from
 * ApiManager.getCarts into CartsAdapter, and outside alert-dialog mode it adds a "View Contact
 * Carts" row with id contactCartIdButton. Picking a row has one of three results. In save-to mode
 * it posts the SaveToEvent with that cart. If the row is the contact row, or the dialog is in
 * alert mode, it opens the contacts screen. Otherwise CartItemsTask fetches the cart's property
 * IDs and posts an AnnotationEvent. The loaded list and exception are kept through the base class
 * so a recreated fragment can restore them. onStop cancels both tasks and onStart reloads the
 * list.
 */
package com.aldevex.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.aldevex.BaseApplication;
import com.aldevex.ColorRes;
import com.aldevex.FilterCriteria;
import com.aldevex.LayoutIds2;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.adapters.BaseApiAdapter;
import com.aldevex.analytics.AnalyticsEvent;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.apis.ApiManager;
import com.aldevex.apis.MraCartInfo;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.EventBusHelper;
import com.aldevex.events.SaveToEvent;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.SearchCriteriaFactory;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.views.ContactMenuOption;

import java.util.ArrayList;
import java.util.List;
import timber.log.Timber;

/**
 * Displays a list of MLS carts.
 *
 */
public class MlsCartsDialogFragment extends BaseApiDialogFragment<MraCartInfo>
{
	public static final String TAG = MlsCartsDialogFragment.class.getSimpleName();
	/**
	 * Argument key for hiding the header; createContentView reads it.
	 */
	private static final String HIDE_HEADER_KEY = "hide_header";
	/**
	 * Argument key for the SaveToEvent that switches the list into save-to mode.
	 */
	private static final String SAVE_TO_EVENT_KEY = "save_to_event";

	protected CartsAdapter cartsAdapter;
	/**
	 * Null when no list load is running; onPostExecute clears it when a load finishes.
	 */
	protected CartListTask cartListTask;
	private CartItemsTask cartItemsTask;

	private boolean hideHeader;

	/**
	 * When not null, picking a cart posts this event instead of opening the cart.
	 */
	protected SaveToEvent saveToEvent;

	/**
	 * Creates new instance of MlsCartsDialogFragment
	 * 
	 * @return MlsCartsDialogFragment - the fragment instance
	 */
	public static MlsCartsDialogFragment newInstance()
	{
		return newInstanceWithHeader(false);
	}

	/**
	 * Creates new instance of MlsCartsDialogFragment
	 *
	 * @return MlsCartsDialogFragment - the fragment instance
	 */
	public static MlsCartsDialogFragment newInstanceForSaveTo(SaveToEvent saveToEvent)
	{
		MlsCartsDialogFragment fragment = new MlsCartsDialogFragment();
		Bundle args = new Bundle();

		// Save-to mode always hides the header.
		args.putBoolean(HIDE_HEADER_KEY, true);
		args.putParcelable(SAVE_TO_EVENT_KEY, saveToEvent);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Creates new instance of MlsCartsDialogFragment
	 *
	 * @return MlsCartsDialogFragment - the fragment instance
	 */
	public static MlsCartsDialogFragment newInstanceWithHeader(boolean hideHeader)
	{
		MlsCartsDialogFragment fragment = new MlsCartsDialogFragment();
		Bundle args = new Bundle();

		args.putBoolean(HIDE_HEADER_KEY, hideHeader);

		fragment.setArguments(args);

		return fragment;
	}

	public int getViewResId()
	{
		return ViewIds.mlsCarts;
	}
	
	@Override
	public int getTitleResId()
	{
		return StringIds.mlsCartsTitle;
	}
	
	@Override
	public void onLoginStarted()
	{
		// Posts SELECT_DEFAULT, then closes the dialog only in alert mode.
		EventBusHelper.postEvent(ContactMenuOption.SELECT_DEFAULT);

		if(isAlertDialog())
		{
			dismissDialog();
		}
	}

	/**
	 * Starts task to fetch carts from MLS
	 */
	protected void loadCarts()
	{
		// A new task for each load, because an AsyncTask instance can run only once.
		cartListTask = new CartListTask();
		cartListTask.execute();

	}

	/**
	 * Handles response for list of property Ids
	 */
	protected void onCartItemsLoaded(List<String> ids, String label)
	{
		// A non-empty ID list becomes cart search criteria posted to the event bus; an empty list
		// shows a toast instead.
		if(ids.size() > 0)
		{
			Timber.d("Loaded " + ids.size() + " properties");

			FilterCriteria criteria = SearchCriteriaFactory.createCartCriteria(label, ids);

			// show criteria with annotations
			EventBusHelper.postEvent(new AnnotationEvent(criteria));
		}
		else
		{
			if(getActivity() != null)
			{
				Toast.makeText(getActivity(), StringIds.cartEmpty, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Handles a selected cart
	 */
	protected void onCartSelected(View view, MraCartInfo info)
	{
		if(saveToEvent != null)
		{
			// Save-to mode posts the event with code 4 and the cart id as its name, then resets
			// selectedPosition so the same row can be tapped again.
			saveToEvent.setCode(4);
			saveToEvent.setName(info.getId());
			EventBusHelper.postEvent(saveToEvent);
			selectedPosition = -1;
		}
		else
		{
			// Only the row added by CartListTask has this id.
			boolean viewCartItemsClicked = "contactCartIdButton".equalsIgnoreCase(info.getId());
			boolean contactsOpened = false;

			// open contacts when in alert dialog mode or when the contact carts item was clicked
			if(isAlertDialog() || viewCartItemsClicked)
			{
				FragmentTransactions.showFragment(getFragmentManager(), MyContactsFragment.newReadOnlyInstance(true));
				contactsOpened = true;
			}
			else
			{
				// The cart's display value becomes the label for the search criteria in
				// onCartItemsLoaded.
				cartItemsTask = new CartItemsTask(view, info.getValue());
				cartItemsTask.execute(info);
				HsAnalytics.trackEvent("mls integration", "view cart", "from mls menu");
				/** [AnalyticsEvent] MlsCartAccessed */
				HsAnalytics.track(AnalyticsEvent.withMlsFlag("Connect MLS Cart Accessed", "contact_cart", false));
			}

			// log analytics for contacts
			if(contactsOpened)
			{
				if(viewCartItemsClicked) {
					/** [AnalyticsEvent] MlsCartAccessed */
					HsAnalytics.track(AnalyticsEvent.withMlsFlag("Connect MLS Cart Accessed", "contact_cart", true));
					HsAnalytics.trackEvent("mls integration", "view contact cart", "from mls menu");
				}
				else {
					HsAnalytics.track(AnalyticsEvent.create("Connect MLS Contact List Accessed"));
					HsAnalytics.trackEvent("mls integration", "access contacts", "from mls menu");
				}
				// Reset after opening contacts. In the cart-items path selectedPosition stays set,
				// so a second tap on the same row does nothing.
				selectedPosition = -1;
			}
		}
	}
	
	
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		
		if(getActivity() != null)
		{
			HsAnalytics.trackScreen(getActivity(), "mls carts");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		cartsAdapter = new CartsAdapter();

		Bundle args = getArguments();

		if(args != null)
		{
			// Read here as well as in createContentView so the list task, which reads saveToEvent,
			// sees it before the view exists.
			saveToEvent = args.getParcelable(SAVE_TO_EVENT_KEY);
		}

		// On recreation a stored list is shown again; with no list, handleCurrentException(true)
		// is checked first, and a load starts only when it returns false.
		if(savedInstanceState != null)
		{
			List<MraCartInfo> dataList = getRetrievedDataList();

			if(dataList != null)
			{
				cartsAdapter.setCarts(dataList);
			}
			else if(!handleCurrentException(true))
			{
				// collection data still in process
				loadCarts();
			}
		}
		else
		{
			/** [AnalyticsEvent] View MLS Carts List */
			loadCarts();
			HsAnalytics.track(AnalyticsEvent.create("Connect MLS Carts List Opened"));
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// AsyncTask skips onPostExecute for a cancelled task, so a load cancelled in onStop keeps
		// its reference, and returning to the screen starts a new load.
		if (cartListTask != null && cartListTask.isCancelled()) loadCarts();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		// Both tasks are cancelled while the fragment is stopped, so neither reports back to a
		// stopped screen.
		TaskUtils.cancelTask(cartListTask, true);
		TaskUtils.cancelTask(cartItemsTask, true);
	}
	
	@Override
	public void onLoginFinished()
	{
		// After a successful login the list is loaded again.
		loadCarts();
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(LayoutIds2.mlsCarts, container, false);

		if(rootView != null)
		{
			Bundle args = getArguments();
			if(args != null)
			{
				hideHeader = args.getBoolean(HIDE_HEADER_KEY);
				saveToEvent = args.getParcelable(SAVE_TO_EVENT_KEY);
			}

			View headerView = rootView.findViewById(ViewIds.header);
			if(headerView != null)
			{
				// The header is hidden for save-to mode, for an explicit request, and for any
				// alert-dialog display.
				if(hideHeader || isAlertDialog())
				{
					headerView.setVisibility(View.GONE);
				}
			}

			// pass the listview scroll and item click events to listener
			ListView listView = (ListView) rootView.findViewById(android.R.id.list);

			if(listView != null)
			{
				listView.setAdapter(cartsAdapter);
				listView.setOnItemClickListener(new ListView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						// Taps on the row already selected are ignored until selectedPosition is
						// reset to -1.
						if(selectedPosition != position)
						{
							selectedPosition = position;
							onCartSelected(view, (MraCartInfo) parent.getAdapter().getItem(position));
						}
					}
				});

				// Only legacy APIs get load-more on scroll.
				if(ApiManager.getInstance().isLegacy())
				{
					// used to know when user has scrolled near the end of the current list
					listView.setOnScrollListener(new ListView.OnScrollListener()
					{
						@Override
						public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
						{

						}

						@Override
						public void onScrollStateChanged(AbsListView view, int scrollState)
						{
							// Fires when scrolling stops within the last four rows; for example,
							// with 20 rows it fires once the last visible position reaches 16.
							// setCarts replaces the adapter's contents rather than adding to them.
							boolean scrolledToBottom = (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) && (view.getLastVisiblePosition() >= (view.getCount() - 1 - 3));

							if(scrolledToBottom)
							{
								cartListTask = new CartListTask();
								cartListTask.execute();
							}
						}
					});
				}
			}

			// display spinner if task still in progress
			if(TaskUtils.cancelTask(cartListTask, false))
			{
				// When a list task is still running after the view is recreated, the empty-state
				// view is shown again.
				setEmptyStateVisible(true);
			}
		}
		
		return rootView;
	}
	
	class CartsAdapter extends BaseApiAdapter
	{
		/**
		 * Holds its own list, so setCarts copies the caller's items instead of keeping the
		 * caller's list.
		 */
		private List<MraCartInfo> carts = new ArrayList<MraCartInfo>();
		
		public CartsAdapter()
		{
			super(MlsCartsDialogFragment.this.getActivity());
		}

		public void setCarts(List<MraCartInfo> carts)
		{
			this.carts.clear();
			this.carts.addAll(carts);
			this.notifyDataSetChanged();
		}
		
		@Override
		public int getCount()
		{
			return carts == null ? 0 : carts.size();
		}

		@Override
		public Object getItem(int position)
		{
			return carts.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if(convertView == null)
			{
				convertView = inflater.inflate(LayoutIds2.cartListItem, parent, false);
			}
			
			if(convertView != null)
			{
				TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
				
				if(textView != null)
				{
					MraCartInfo info = carts.get(position);
					// The contact row is drawn centred and in its own color, while cart rows use
					// vertical centring.
					boolean viewCartItemsClicked = "contactCartIdButton".equalsIgnoreCase(info.getId());
					int colorRes = viewCartItemsClicked ? ColorRes.contactCartText : ColorRes.cartText;
					textView.setText(info.getValue());
					textView.setTextColor(androidx.core.content.ContextCompat.getColor(BaseApplication.getApp(), colorRes));
					textView.setGravity(viewCartItemsClicked ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
				}
			}
			
			return convertView;
		}
	}
	
	class CartListTask extends AsyncTask<String, Void, Exception>
	{
		private List<MraCartInfo> cartList;
		
		@Override
		protected Exception doInBackground(String... params)
		{
			Exception exception = null;
			
			try
			{
				// In save-to mode the annotation is passed to getCarts; otherwise null is passed.
				HomeAnnotation annotation = saveToEvent != null ? saveToEvent.getAnnotation() : null;

				ApiManager apiManager = ApiManager.getInstance();
				cartList = apiManager.getCarts(annotation);

				// The contact row is added only outside alert mode; if getCarts returned null, add
				// would throw here and the exception would be returned.
				if (!isAlertDialog()) {
					cartList.add(new MraCartInfo("contactCartIdButton", "View Contact Carts", -1));
				}
			}
			catch(Exception ex)
			{
				// Any exception is returned as the result for onPostExecute to handle on the main
				// thread.
				exception = ex;				
			}
			
			return exception;
		}
		
		@Override
		protected void onPreExecute()
		{
			setEmptyStateVisible(true);
		}
		
		@Override
		protected void onPostExecute(Exception exception)
		{
			setEmptyStateVisible(false);
			handleException(exception);

			if (exception == null)
			{
				// The adapter is updated only on success; on failure the old rows stay.
				cartsAdapter.setCarts(cartList);
				setLoadingVisible(cartList == null || cartList.size() == 0);
			}

			// The list and exception are kept for onCreate to restore; on failure the list is
			// null, so recreation goes through handleCurrentException.
			setRetrievedDataList(cartList);
			setException(exception);
			// Clearing the field marks that no load is running, for the checks in onStart and
			// createContentView.
			cartListTask = null;
		}
	}

	class CartItemsTask extends AsyncTask<MraCartInfo, Void, Exception>
	{
		private View view;
		private List<String> cartItems = new ArrayList<String>();
		private String cartName;

		public CartItemsTask(View view, String cartName)
		{
			this.view = view;
			this.cartName = cartName;
		}
		
		@Override
		protected Exception doInBackground(MraCartInfo... params)
		{
			Exception exception = null;
			
			try
			{
				ApiManager apiManager = ApiManager.getInstance();
				MraCartInfo cart = params[0]; 
				
				cartItems = apiManager.getCartIds(cart);
			}
			catch(Exception ex)
			{
				exception = ex;
			}
			
			return exception;
		}
		
		/**
		 * Called by AsyncTask in place of onPostExecute after cancellation, so the row's progress
		 * indicator is still turned off.
		 */
		public void onCancelled(Exception exception)
		{
			setProgressVisible(view, false);
		}

		public void onPostExecute(Exception exception)
		{
			setProgressVisible(view, false);
			handleException(exception);

			// The cart's IDs are passed on only when there was no exception and the result is not
			// null.
			if(exception == null && cartItems != null)
			{
				onCartItemsLoaded(cartItems, cartName);
			}
			
			setException(exception);
		}

		public void onPreExecute()
		{
			setProgressVisible(view, true);
		}
	}

	@Override
	public String getScreenName() {
		return TAG;
	}
	
	@Override
	public void onLoginFailed()
	{
		// Passes this fragment to showLoginDialog when a login fails.
		showLoginDialog(this);
	}
}
