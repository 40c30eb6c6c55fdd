/*
 * Shows account actions (favorites, hidden homes, saved searches, logout) and a grid of the user's
 * favorite or hidden listings inside a dialog. The grid's column count waits for a layout pass
 * with a usable width: a global layout listener calls initColumnsFromLayout until it succeeds, and
 * that then either restores the saved listings or starts a web search. Search results pass through
 * a SearchListener into FavoritesManager or HiddenManager and the adapter, while the loading,
 * error and empty views are toggled. listType comes from the arguments or saved state in onCreate
 * and is saved with the listings and error flag. The search is cancelled in onStop and run again
 * in onResume once loadPending is set.
 */
package com.aldevex.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.BaseApplication;
import com.aldevex.DimenRes;
import com.aldevex.FilterCriteria;
import com.aldevex.LayoutIds2;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.adapters.AnnotationListAdapter;
import com.aldevex.adapters.HsGridLayoutManager;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.branding.AgentUtils;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.EventBusHelper;
import com.aldevex.events.UserAccountEvent;
import com.aldevex.http.PropertySearchWebService;
import com.aldevex.listings.FavoritesManager;
import com.aldevex.listings.HiddenManager;
import com.aldevex.listings.LoginSession;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.SearchCriteriaFactory;
import com.aldevex.search.SearchListener;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.SavedSearchUtil;

import java.util.ArrayList;
import java.util.List;

public class MyAccountDialogFragment extends BaseDialogFragment {

    /**
     * Chooses which search criteria loadProperties uses, which manager receives the results and
     * which empty message is shown.
     */
    public enum PropertyListType {
        FAVORITES,
        HIDDEN_HOMES
    }

    public static final String TAG = MyAccountDialogFragment.class.getSimpleName();

    /**
     * Posted on the event bus after a button click closes the dialog.
     */
    public enum MyAccountEvent {
        FAVORITES, SAVED_SEARCH, HIDDEN_HOMES
    }

    /**
     * The current search; a new one replaces it on each load, and TaskUtils.cancelTask is called
     * on it before that and in onStop.
     */
    private PropertySearchWebService searchService;
    View rootView;
    AnnotationListAdapter adapter;
    HsGridLayoutManager gridLayoutManager;
    /**
     * Set once the first layout has loaded or restored listings; after that every onResume loads
     * them again.
     */
    boolean loadPending = false;

    PropertyListType listType = PropertyListType.FAVORITES;
    /**
     * Tracks the error view's visibility and is saved in outState; it changes only when the error
     * view exists.
     */
    boolean hasError;

    /**
     * The enum is stored by name; onCreate turns it back into a value with valueOf.
     */
    public static MyAccountDialogFragment newInstance(PropertyListType listType) {
        MyAccountDialogFragment fragment = new MyAccountDialogFragment();

        Bundle args = new Bundle();
        args.putString("propertyListType", listType.name());

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public int getPhoneStyle() {
        return ViewIds.phoneStyle;
    }

    @Override
    public int getTitleResId() {
        return StringIds.myAccount;
    }

    /**
     * Integer division already rounds down: a width of 1000 px with 320 px items gives 3 columns.
     * A width of 200 px gives 0, which is raised to 1 because the width is positive. A width of 0
     * stays 0, so initColumnsFromLayout fails and waits for the next layout. A detached fragment
     * gives 1.
     */
    int computeColumnCount(int viewWidth) {
        if (getActivity() == null || !isAdded()) {
            return 1;
        }

        int itemWidth = getResources().getDimensionPixelSize(DimenRes.columnWidth);
        int columnCount = (int) Math.floor(viewWidth / itemWidth);
        if (viewWidth > 0 && columnCount == 0) {
            columnCount = 1;
        }
        return columnCount;
    }

    /**
     * Only records the type and closes the dialog; loading the list is left to whatever handles
     * the event.
     */
    void onFavoritesClick(View v) {
        listType = PropertyListType.FAVORITES;
        dismissDialog();
        EventBusHelper.postEvent(MyAccountEvent.FAVORITES);
    }

    void onHiddenHomesClick(View v) {
        listType = PropertyListType.HIDDEN_HOMES;
        dismissDialog();
        EventBusHelper.postEvent(MyAccountEvent.HIDDEN_HOMES);
    }

    /**
     * With the brand flag on, logout happens only after the positive button of a confirmation
     * dialog; the cancel button has no action.
     */
    void onLogoutClick(View v) {
        BrandConfig config = BrandConfig.getInstance();

        if (config.getBoolean("mraConfirmUserLogout")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(StringIds.logoutConfirmTitle);
            builder.setMessage(StringIds.logoutConfirmMessage);
            builder.setNegativeButton(StringIds.cancel, null);
            builder.setPositiveButton(StringIds.logOut, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    logout();
                }
            });
            builder.show();
        } else {
            logout();
        }
    }

    void onSavedSearchClick(View v) {
        dismissDialog();
        EventBusHelper.postEvent(MyAccountEvent.SAVED_SEARCH);
        HsAnalytics.trackEvent("account", "access saved searches");
    }

    /**
     * The previous search is cancelled before a new service is built, so two searches do not write
     * into the adapter at once. Hidden homes use the hidden-listings criteria and any other type
     * uses saved listings. The loading view is shown and the error view hidden as soon as the
     * search starts.
     */
    void loadProperties(final PropertyListType listType) {
        TaskUtils.cancelTask(searchService, true);
        searchService = new PropertySearchWebService();
        searchService.setListener(new SearchListener() {
            @Override
            public void onSearchStarted(FilterCriteria searchCriteria) {
            }

            @Override
            public void onSearchFinished(FilterCriteria searchCriteria) {

            }

            @Override
            public void onSearchComplete(FilterCriteria searchCriteria, List<HomeAnnotation> results, int totalCount) {
                // An empty result hides the spinner and error and shows the type-specific empty
                // message.
                setErrorVisible(false);
                setLoadingVisible(false);
                setEmptyMessageVisible(results.size() == 0);

                // The results also seed FavoritesManager or HiddenManager, depending on the type
                // captured when the load began.
                if (listType == PropertyListType.FAVORITES) {
                    FavoritesManager.getInstance().loadFavorites(results);
                } else if (listType == PropertyListType.HIDDEN_HOMES) {
                    HiddenManager.getInstance().loadHidden(results);
                }

                adapter.setAnnotations(results);
            }

            @Override
            public List<HomeAnnotation> onFilterResults(FilterCriteria searchCriteria, List<HomeAnnotation> results, int totalCount) {
                return results;
            }

            @Override
            public void onSearchError(FilterCriteria searchCriteria, Exception e) {
                setLoadingVisible(false);
                setErrorVisible(true);
            }
        });
        FilterCriteria criteria = (listType == PropertyListType.HIDDEN_HOMES ?
                SearchCriteriaFactory.createHiddenListingsCriteria() :
                SearchCriteriaFactory.createSavedListingsCriteria());
        searchService.execute(criteria);
        setErrorVisible(false);
        setLoadingVisible(true);

        if (listType == PropertyListType.FAVORITES) {
            HsAnalytics.trackEvent("search", "saved favorites", "from menu");
        }
    }

    void logout() {
        LoginSession.logout();
        dismissDialog();
        EventBusHelper.postEvent(UserAccountEvent.UserAccountAction.LOGOUT);
    }

    public void refreshList() {
        adapter.refreshAnnotations();
    }

    /**
     * Reads the "properties" list written by onSaveInstanceState. If that key is missing the list
     * is null, and the empty message is left as it was.
     */
    protected void restoreProperties(Bundle savedInstanceState) {
        if (adapter != null && savedInstanceState != null) {
            List<HomeAnnotation> annotations = savedInstanceState.getParcelableArrayList("properties");
            adapter.setAnnotations(annotations);
            if (annotations != null) {
                setEmptyMessageVisible(annotations.size() == 0);
            }
        }
    }

    /**
     * Returns false while the layout width yields zero columns, which keeps the layout listener
     * registered. On success it sets the span count, restores or loads the listings, and sets
     * loadPending so later resumes reload.
     */
    protected boolean initColumnsFromLayout(View layout, Bundle savedInstanceState) {
        int columnCount = computeColumnCount(layout.getWidth());
        if (columnCount > 0) {
            gridLayoutManager.setSpanCount(columnCount);
            if (savedInstanceState != null) {
                restoreProperties(savedInstanceState);
            } else {
                loadProperties(listType);
            }

            loadPending = true;
            return true;
        }
        return false;
    }

    /**
     * The text is chosen from listType at the time of the call, so it follows the current list
     * type.
     */
    void setEmptyMessageVisible(boolean visible) {
        if (rootView != null) {
            TextView emptyMessageView = (TextView) rootView.findViewById(ViewIds.emptyMessage);
            if (emptyMessageView != null) {
                int textId = (listType == PropertyListType.HIDDEN_HOMES ? StringIds.noHiddenHomes : StringIds.noFavorites);
                emptyMessageView.setText(textId);
                emptyMessageView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    void setErrorVisible(boolean visible) {
        if (rootView != null) {
            View errorView = rootView.findViewById(ViewIds.errorView);
            if (errorView != null) {
                errorView.setVisibility(visible ? View.VISIBLE : View.GONE);
                hasError = visible;
            }
        }
    }

    void setLoadingVisible(boolean visible) {
        if (rootView != null) {
            View progressView = rootView.findViewById(ViewIds.progress);
            if (progressView != null) {
                progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no saved state the arguments are used; both store the type under
        // "propertyListType", so one lookup covers either source.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }

        if (savedInstanceState != null) {
            String listTypeArg = savedInstanceState.getString("propertyListType");
            if (listTypeArg != null) {
                listType = PropertyListType.valueOf(listTypeArg);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (loadPending) {
            loadProperties(listType);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (adapter != null) {
            // Copied into an ArrayList because putParcelableArrayList requires that type.
            ArrayList<HomeAnnotation> annotations = new ArrayList<HomeAnnotation>(adapter.getAnnotations());
            outState.putParcelableArrayList("properties", annotations);
        }
        outState.putString("propertyListType", listType.name());
        outState.putBoolean("hasError", hasError);
    }

    @Override
    public void onStop() {
        super.onStop();
        TaskUtils.cancelTask(searchService, true);
    }

    /**
     * Builds the buttons, welcome text and listing grid. The grid's columns and data are set later
     * by the layout listener, and the saved error state is reapplied at the end.
     */
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutIds2.myAccountDialog, container, false);
        if (rootView != null) {
            BrandConfig config = BrandConfig.getInstance();
            SharedPreferences prefs = BaseApplication.getSharedPreferences();

            // The close button is hidden when the content is shown as an alert dialog.
            if (isAlertDialog()) {
                View closeButton = rootView.findViewById(ViewIds.closeButton);
                if (closeButton != null) {
                    closeButton.setVisibility(View.GONE);
                }
            }

            TextView textView = (TextView) rootView.findViewById(ViewIds.welcomeText);
            String welcomeMessage = getString(StringIds.welcome);
            // If a brand flag names a stored first or full name, with first name taking priority,
            // it is appended after a comma unless it is empty or the literal "null null". With
            // neither flag, a message of exactly "Welcome" is blanked and the text view is hidden.
            if (textView != null && !TextUtils.isEmpty(welcomeMessage)) {
                String nameKey = null;
                if (config.getBoolean("mraShowFirstNameOnAccountScreen")) {
                    nameKey = "firstName";
                } else if (config.getBoolean("mraShowFullNameOnAccountScreen")) {
                    nameKey = "fullName";
                }

                if (nameKey != null) {
                    String name = prefs.getString(nameKey, "");
                    if (!TextUtils.isEmpty(name) && !name.equals("null null")) {
                        welcomeMessage += ", " + name;
                    }
                } else if (welcomeMessage.equals("Welcome")) {
                    welcomeMessage = "";
                }
                textView.setText(welcomeMessage);
                textView.setVisibility(TextUtils.isEmpty(welcomeMessage) ? View.GONE : View.VISIBLE);
            }


            Button logoutButton = (Button) rootView.findViewById(ViewIds.logoutButton);
            if (logoutButton != null) {
                // no logout for short codes starting with "hs_"
                String shortCode = config.getString("mraCustomerShortCode");
                if (shortCode != null && shortCode.matches("hs_.*")) {
                    logoutButton.setVisibility(View.GONE);
                } else {
                    logoutButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onLogoutClick(view);
                        }
                    });
                }
            }

            Button favoritesButton = (Button) rootView.findViewById(ViewIds.favoritesButton);
            if (favoritesButton != null) {
                favoritesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onFavoritesClick(view);
                    }
                });
            }

            Button hiddenButton = (Button) rootView.findViewById(ViewIds.hiddenHomesButton);
            if (hiddenButton != null) {
                // Shown only when the brand allows hiding listings and the user is not in the
                // agent role; otherwise the layout's own visibility is kept and no click handler
                // is attached.
                if (config.canHideListing() && !AgentUtils.isAgentRole()) {
                    hiddenButton.setVisibility(View.VISIBLE);
                    hiddenButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onHiddenHomesClick(view);
                        }
                    });
                }
            }

            Button savedSearchButton = (Button) rootView.findViewById(ViewIds.savedSearchesButton);
            if (savedSearchButton != null) {
                // Shown and wired only when saved searches are enabled; otherwise the layout's own
                // visibility is kept.
                if (SavedSearchUtil.isSavedSearchesEnabled()) {
                    savedSearchButton.setVisibility(View.VISIBLE);
                    savedSearchButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onSavedSearchClick(view);
                        }
                    });
                }
            }

            RecyclerView recyclerView = (RecyclerView) rootView.findViewById(ViewIds.propertyList);
            if (recyclerView != null) {
                // Starts with one column; the real count is set once the layout has a width.
                gridLayoutManager = new HsGridLayoutManager(getActivity(), 1);
                adapter = new AnnotationListAdapter(getActivity());
                adapter.setSmallRows(true);

                recyclerView.setHasFixedSize(true);
                recyclerView.setAdapter(adapter);
                recyclerView.setLayoutManager(gridLayoutManager);

                ViewTreeObserver vto = rootView.getViewTreeObserver();
                // The listener removes itself only after initColumnsFromLayout succeeds, so
                // zero-width passes are retried; savedInstanceState is captured as final for that
                // later call.
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (initColumnsFromLayout(rootView, savedInstanceState)) {
                            ViewTreeObserver vto = rootView.getViewTreeObserver();
                            vto.removeOnGlobalLayoutListener(this);
                        }
                    }
                });
            }

            View propertyListRefreshButton = rootView.findViewById(ViewIds.refreshButton);
            if (propertyListRefreshButton != null) {
                propertyListRefreshButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reloads whichever list type is current.
                        loadProperties(listType);
                    }
                });
            }

            if (savedInstanceState != null) {
                // Restores the error view as it was when saved; loading and empty state come from
                // the restore or search that follows.
                setErrorVisible(savedInstanceState.getBoolean("hasError"));
            }
        }
        return rootView;
    }

    @Override
    public String getScreenName() {
        return TAG;
    }
}
