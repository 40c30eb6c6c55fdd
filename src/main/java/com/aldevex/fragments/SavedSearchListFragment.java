/*
 * Shows the user's saved searches in a list that can be filtered by typed text and switched into
 * an edit mode for editing or deleting entries. LoadSavedSearchesTask fetches searches in the
 * background from ApiManager, from an HTTP service, or from both, merges and sorts them, then
 * hands them to the adapter and to the base class's retrieved data list. Tapping a row either
 * opens the editor (edit mode), posts an AnnotationEvent for the search, or first fetches cart
 * property ids with LoadCartPropertiesTask. Each background task holds the fragment through a
 * WeakReference, and onStop cancels the load and cart tasks; onStart reloads when the load task
 * was cancelled. The adapter keeps a master list guarded by a lock plus a filtered list for
 * display, and deletes remove the row at once, putting it back if the server call fails.
 */
package com.aldevex.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.LayoutIds2;
import com.aldevex.ResourceIdsSetOne;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.adapters.BaseApiAdapter;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.apis.ApiManager;
import com.aldevex.apis.MraCartInfo;
import com.aldevex.apis.MraSearchItem;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.EventBusHelper;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.SavedSearchHttpApi;
import com.aldevex.mappers.SavedSearchResultMapper;
import com.aldevex.models.SavedSearch;
import com.aldevex.search.HomeOptions;
import com.aldevex.search.SearchCriteriaFactory;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.FilterDescriptions;
import com.aldevex.util.PackageCheckKtKt;
import com.aldevex.util.SavedSearchUtil;
import com.aldevex.views.ContactMenuOption;
import com.aldevex.analytics.AnalyticsEvent;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import timber.log.Timber;

/**
 * Implements SearchSavedListener so SavedSearchDownloadDialogFragment, which showDownloadDialog
 * targets at this fragment, can report back through onSearchSaved.
 */
public class SavedSearchListFragment extends BaseApiDialogFragment<SavedSearch> implements SavedSearchDownloadDialogFragment.SearchSavedListener
{
    public static final String TAG = SavedSearchListFragment.class.getSimpleName();

    /**
     * Edit mode is saved in the instance state as an int, 1 for on and 0 for off, and read back in
     * onCreate with 0 as the default.
     */
    private static final String KEY_IS_EDIT_MODE = "isEditMode";
    /**
     * Preference flag set once the user confirms the edit help dialog, so onEditClicked shows that
     * dialog only until it has been accepted.
     */
    private static final String PREF_SEEN_EDIT_HELP = "seenSavedSearchEditHelp";

    /**
     * Static class with a WeakReference so a pending load does not keep the fragment alive;
     * doInBackground returns the exception instead of throwing so onPostExecute can report it on
     * the main thread.
     */
    static class LoadSavedSearchesTask extends AsyncTask<Void, Void, Exception> {
        /**
         * Filled on the background thread from one or both sources and read afterwards in
         * onPostExecute; it starts empty, so it is never null.
         */
        private List<SavedSearch> results = new ArrayList<>();
        private final WeakReference<SavedSearchListFragment> fragmentRef;

        LoadSavedSearchesTask(SavedSearchListFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public Exception doInBackground(Void... args) {
            try {
                String searchSvcUrl = SavedSearchUtil.getSavedSearchListUrl();
                boolean isApi = ApiManager.getInstance().isApiAvailable();
                boolean isSavedSearchUrl = SavedSearchUtil.hasSavedSearchInfo();
                // Searches from the API are added only when the API is available; a null list from
                // it adds nothing.
                if (isApi) {
                    List<SavedSearch> cartSearches = ApiManager.getInstance().getSavedSearches();
                    if (cartSearches != null) {
                        results.addAll(cartSearches);
                    }
                }
                // The HTTP list is fetched only when a URL exists and either there is no API or
                // saved search info is present. For example, API available with no saved search
                // info gives API results only; no API with a URL gives HTTP results only.
                if (searchSvcUrl != null && (!isApi || isSavedSearchUrl)) {
                    BaseHttpService service = BaseHttpService.create();
                    // Stored credentials are applied to the service before it makes the request
                    // with them.
                    service.applyStoredCredentials();
                    List resultList = service.getModel(searchSvcUrl, new SavedSearchResultMapper()).getResultList();
                    if (resultList != null) {
                        results.addAll(resultList);
                    }
                }
                // Sorting happens after both sources are merged, so the two lists are ordered
                // together rather than one after the other.
                SavedSearchUtil.sortSavedSearches(results);
                return null;
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        public void onPostExecute(Exception exception) {
            SavedSearchListFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // Hides the empty state that onPreExecute switched on, whether or not the load
                // succeeded.
                fragment.setEmptyStateVisible(false);
                fragment.handleException(exception);
                // The adapter is replaced only on success, so after a failure it keeps what it
                // showed before; the loading indicator stays visible when the list came back
                // empty.
                if (exception == null) {
                    fragment.adapter.setSearches(results);
                    fragment.setLoadingVisible(results == null || results.size() == 0);
                }
                // The retrieved list is stored even after a failure; onCreate and
                // createContentView read it back when the fragment is restored.
                fragment.setRetrievedDataList(results);
                fragment.setException(exception);
                // The edit control is shown only when at least one search has isNotifyNew set,
                // since only those can be edited or deleted.
                fragment.updateEditControlVisibility(hasEditableSearches(results));
            }
        }

        @Override
        public void onPreExecute() {
            SavedSearchListFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.setEmptyStateVisible(true);
            }
        }
    }

    /**
     * Fetches the property ids for one saved search and shows a progress indicator on the tapped
     * row while it runs; both the fragment and the row view are held weakly.
     */
    static class LoadCartPropertiesTask extends AsyncTask<MraCartInfo, Void, Exception> {
        private List<String> propertyUids = new ArrayList<>();

        private final WeakReference<SavedSearchListFragment> fragmentRef;
        private final WeakReference<View> viewRef;

        /**
         * Holds the value that onSearchClicked passes, the search's getValue(), which
         * onPropertiesLoaded later uses as the name of the built criteria.
         */
        private final String searchId;

        LoadCartPropertiesTask(SavedSearchListFragment fragment, View view, String searchId) {
            this.searchId = searchId;
            fragmentRef = new WeakReference<SavedSearchListFragment>(fragment);
            this.viewRef = new WeakReference<View>(view);
        }

        @Override
        protected Exception doInBackground(MraCartInfo... params) {
            try {
                // Only the first argument is used; onSearchClicked passes the SavedSearch itself,
                // which must therefore be an MraCartInfo.
                propertyUids = ApiManager.getInstance().getCartIds(params[0]);
                return null;
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        public void onPostExecute(Exception exception) {
            SavedSearchListFragment fragment = fragmentRef.get();
            View view = viewRef.get();
            if (fragment != null) {
                if (view != null) {
                    fragment.setProgressVisible(view, false);
                }
                fragment.handleException(exception);
                // A null id list is treated like a failure in that no criteria are built, even
                // though no exception was returned.
                if (exception == null && propertyUids != null) {
                    fragment.onPropertiesLoaded(propertyUids, searchId);
                }
                fragment.setException(exception);
            }
        }

        @Override
        public void onPreExecute() {
            SavedSearchListFragment fragment = fragmentRef.get();
            View view = viewRef.get();
            if (fragment != null && view != null) {
                fragment.setProgressVisible(view, true);
            }
        }

        /**
         * AsyncTask calls onCancelled instead of onPostExecute after a cancel, so the row's
         * progress indicator has to be hidden here as well.
         */
        @Override
        public void onCancelled() {
            SavedSearchListFragment fragment = fragmentRef.get();
            View view = viewRef.get();
            if (fragment != null && view != null) {
                fragment.setProgressVisible(view, false);
            }
        }

    }

    /**
     * Deletes one search on the server. confirmDelete has already removed the row from the adapter
     * before this runs, so only the outcome needs handling here.
     */
    static class DeleteSavedSearchTask extends AsyncTask<Void, Void, SavedSearchHttpApi.SavedSearchStatus> {
        private final WeakReference<SavedSearchListFragment> fragmentRef;
        private final SavedSearch search;

        DeleteSavedSearchTask(SavedSearch search, SavedSearchListFragment fragment) {
            this.search = search;
            this.fragmentRef = new WeakReference<SavedSearchListFragment>(fragment);
        }

        @Override
        protected SavedSearchHttpApi.SavedSearchStatus doInBackground(Void... params) {
            try {
                return new SavedSearchHttpApi().deleteSearch(search.getId());
            } catch (AldeVexException | IOException e) {
                Timber.d(e, "Exception deleting saving search: %s", search);
                return null;
            }
        }

        @Override
        public void onPostExecute(SavedSearchHttpApi.SavedSearchStatus status) {
            SavedSearchListFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // On success the search is also dropped from the retrieved data list, so a
                // restored fragment does not show it again.
                if (status != null && status.isSuccessful()) {
                    List<SavedSearch> searches = fragment.getRetrievedDataList();
                    if (searches != null) {
                        searches.remove(search);
                    }
                } else {
                    Toast.makeText(BaseApplication.getApp(), StringIds.deleteErrorToast, Toast.LENGTH_LONG).show();
                    // On failure the search is re-added through addSearch, which appends it at the
                    // end of both lists rather than at its old position.
                    fragment.adapter.addSearch(search);
                }
            }
        }
    }

    /**
     * allSearches is the master list and is guarded by lock because the filter copies it on a
     * worker thread; visibleSearches is what the list shows and is replaced whenever a filter
     * result is published.
     */
    class SavedSearchAdapter extends BaseApiAdapter implements Filterable {
        private ArrayList<SavedSearch> allSearches = new ArrayList<>();
        private ArrayList<SavedSearch> visibleSearches = new ArrayList<>();
        private Filter filter;
        private final Object lock = new Object();
        private View.OnClickListener clickListener;

        SavedSearchAdapter(Context context, View.OnClickListener clickListener) {
            super(context);
            this.clickListener = clickListener;
        }

        /**
         * The new search is appended to the visible list even if it would not match the current
         * filter text.
         */
        void addSearch(SavedSearch search) {
            synchronized (lock) {
                allSearches.add(search);
            }
            visibleSearches.add(search);
            notifyDataSetChanged();
        }

        /**
         * Both lists are replaced with the given contents, which clears any active filter result
         * until the filter runs again.
         */
        void setSearches(List<SavedSearch> searches) {
            synchronized (lock) {
                allSearches.clear();
                allSearches.addAll(searches);
            }
            visibleSearches.clear();
            visibleSearches.addAll(searches);
            notifyDataSetChanged();
        }

        void removeSearch(SavedSearch search) {
            synchronized (lock) {
                allSearches.remove(search);
            }
            visibleSearches.remove(search);
            notifyDataSetChanged();
        }

        @Override
        public SavedSearch getItem(int i) {
            return visibleSearches.get(i);
        }

        @Override
        public int getCount() {
            return visibleSearches.size();
        }

        @Override
        public Filter getFilter() {
            if (filter == null) {
                filter = new SearchFilter();
            }
            return filter;
        }

        /**
         * Reuses convertView when given; each delete button is tagged with its SavedSearch so
         * confirmDelete can recover it from the clicked view.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(LayoutIds2.savedSearchListItem, parent, false);
            }
            if (view != null) {
                SavedSearch savedSearch = visibleSearches.get(position);

                view.setEnabled(isEnabled(position));

                View dragHandle = view.findViewById(ViewIds.dragHandleId);
                if (dragHandle != null) {
                    // The drag handle is hidden in edit mode, where the delete button takes its
                    // place.
                    dragHandle.setVisibility(editMode ? View.INVISIBLE : View.VISIBLE);
                }

                View deleteButton = view.findViewById(ViewIds.deleteButtonId);
                if (deleteButton != null) {
                    // The delete button appears only in edit mode and only for searches whose
                    // isEnabled() is true; other rows keep the button invisible so the layout does
                    // not shift.
                    if (editMode && savedSearch.isEnabled()) {
                        deleteButton.setTag(savedSearch);
                        deleteButton.setVisibility(View.VISIBLE);
                        deleteButton.setOnClickListener(clickListener);
                    } else {
                        deleteButton.setVisibility(View.INVISIBLE);
                    }
                }

                TextView title = view.findViewById(ViewIds.titleTextId);
                if (title != null) {
                    title.setText(savedSearch.getValue());
                }
                TextView details = view.findViewById(ViewIds.detailsTextId);
                if (details != null) {
                    String description;
                    // Searches without isNotifyNew get fixed brand text, the uneditable text in
                    // edit mode and the details text otherwise. Searches with it show their query
                    // when it is non-empty, and otherwise a description derived from their filter
                    // criteria.
                    if (!savedSearch.isNotifyNew()) {
                        BrandConfig brandConfig = BrandConfig.getInstance();
                        if (editMode) {
                            description = brandConfig.getString("mraSavedSearchUneditableText");
                        } else {
                            description = brandConfig.getString("mraSavedSearchDetailsText");
                        }
                    } else if (savedSearch.getQuery() != null && !savedSearch.getQuery().isEmpty()) {
                        description = savedSearch.getQuery();
                    } else{
                        description = FilterDescriptions.derivedDescription(savedSearch.getFilterCriteria(), SavedSearchListFragment.this.getContext());
                    }
                    // A null or empty description hides the details line entirely, so the row
                    // shows only the title.
                    if (description != null && !TextUtils.isEmpty(description)) {
                        details.setText(description);
                        details.setVisibility(View.VISIBLE);
                    } else {
                        details.setVisibility(View.GONE);
                    }
                }
            }
            return view;
        }

        /**
         * Matches by equals(): the master list is updated only where the search already exists,
         * while the visible list gets it appended when absent. For example, an edited search
         * hidden by the current filter reappears at the end of the visible list.
         */
        void updateSearch(SavedSearch search) {
            synchronized (lock) {
                int i = allSearches.indexOf(search);
                if (i >= 0) {
                    allSearches.set(i, search);
                }
            }
            int i = visibleSearches.indexOf(search);
            if (i >= 0) {
                visibleSearches.set(i, search);
            } else {
                visibleSearches.add(search);
            }
            notifyDataSetChanged();
        }

        @Override
        public boolean isEnabled(int position) {
            // In edit mode a row is enabled only if it is notify-new and has filter criteria, the
            // same test onSearchClicked uses before opening the editor.
            if (editMode) {
                SavedSearch search = visibleSearches.get(position);
                return search.isNotifyNew() && search.getFilterCriteria() != null && super.isEnabled(position);
            }
            return super.isEnabled(position);
        }

        /**
         * Copies the master list under the lock and filters the copy outside it. Matching is a
         * lower-case substring test on toString(); an empty constraint returns the whole copy.
         */
        private class SearchFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<SavedSearch> origList;
                synchronized (lock) {
                    origList = new ArrayList<>(allSearches);
                }
                if (!TextUtils.isEmpty(constraint)) {
                    String filterStr = constraint.toString().toLowerCase();
                    int count = origList.size();
                    List<SavedSearch> filteredList = new ArrayList<>();
                    SavedSearch savedSearch;
                    for (int i = 0; i < count; i++) {
                        savedSearch = origList.get(i);
                        String value = savedSearch.toString().toLowerCase();
                        if (value.contains(filterStr)) {
                            filteredList.add(savedSearch);
                        }
                    }
                    origList = filteredList;
                }
                results.values = origList;
                results.count = origList.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // publishResults runs on the main thread and swaps in a new list instance, so
                // later add, remove and update calls act on the filtered list.
                visibleSearches = (ArrayList<SavedSearch>) results.values;
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Set in onCreateOptionsMenu; it is used for the edit label and visibility only when the
     * layout has no edit button.
     */
    private MenuItem editMenuItem;
    /**
     * Read by the adapter in getView and isEnabled, so every change goes through setEditMode,
     * which refreshes the list.
     */
    private boolean editMode;

    /**
     * Both task references are kept so onStop can cancel them and onStart can tell whether the
     * load was cancelled.
     */
    private LoadSavedSearchesTask loadTask;
    private LoadCartPropertiesTask cartInfoTask;
    private SavedSearchAdapter adapter;

    /**
     * Computed from the retrieved list when the content view is built and used for the initial
     * visibility of the menu item.
     */
    private boolean hasSavedSearches;
    private Button editButton;

    /**
     * The edit button takes priority: when the layout has one, the menu item is left unchanged.
     */
    private void updateEditControlVisibility(boolean canEdit) {
        if (editButton != null) {
            editButton.setVisibility(canEdit ? View.VISIBLE : View.GONE);
        } else if (editMenuItem != null) {
            editMenuItem.setVisible(canEdit);
        }
    }

    @Override
    public int getPhoneStyle() {
        return ViewIds.savedSearchPhoneStyle;
    }

    @Override
    public int getTitleResId() {
        return StringIds.savedSearchesTitle;
    }

    @Override
    public void onLoginStarted() {
        EventBusHelper.postEvent(ContactMenuOption.SELECT_DEFAULT);
    }

    @Override
    public void onLoginFinished() {
        loadSearches();
    }

    @Override
    public void onLoginFailed() {
        showLoginDialog(this);
    }

    /**
     * Called by the download dialog after it has prepared criteria for a bounded search, so the
     * search then runs like any other.
     */
    @Override
    public void onSearchSaved(FilterCriteria filterCriteria) {
        postSearch(filterCriteria);
    }

    private void openEditCriteria(SavedSearch savedSearch) {
        EditSearchCriteriaFragment frag = EditSearchCriteriaFragment.newInstance(savedSearch);
        FragmentTransactions.showFragment(getFragmentManager(), frag);
    }

    /**
     * The dialog is shown only when a FragmentManager is available, but selectedPosition is reset
     * either way; the item-click listener ignores taps on the row equal to selectedPosition, so
     * resetting lets the same row be tapped again.
     */
    private void showDownloadDialog(FilterCriteria criteria) {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            SavedSearchDownloadDialogFragment df = SavedSearchDownloadDialogFragment.newInstance(criteria);
            df.setTargetFragment(this, 0);
            df.show(fm, SavedSearchDownloadDialogFragment.class.getSimpleName());
        }
        selectedPosition = -1;
    }

    /**
     * True if any search has isNotifyNew set; a null or empty list gives false.
     */
    private static boolean hasEditableSearches(List<SavedSearch> searches) {
        if (searches != null) {
            for (SavedSearch ss : searches) {
                if (ss.isNotifyNew()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getActivity() != null) {
            HsAnalytics.trackScreen(getActivity(), "mls saved searches");
        }
    }

    /**
     * The adapter must exist before any load finishes, because both tasks write into it. On
     * restore, the retrieved list is reused, and a new load starts only when there is none and
     * handleCurrentException(true) returns false.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new SavedSearchAdapter(getContext(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmDelete(v);
                    }
                }
        );

        if (savedInstanceState != null) {
            List<SavedSearch> retrieved = getRetrievedDataList();
            if (retrieved != null) {
                adapter.setSearches(retrieved);
            } else if (!handleCurrentException(true)) {
                loadSearches();
            }
            setEditMode(savedInstanceState.getInt(KEY_IS_EDIT_MODE, 0) == 1);
        } else {
            loadSearches();
        }
        // The options menu, and with it the edit menu item, is used only on phone layouts.
        setHasOptionsMenu(FragmentTransactions.isPhoneLayout());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The edit item starts visible only when editable searches were known when the content
        // view was built; updateEditControlVisibility corrects it after a later load.
        inflater.inflate(ResourceIdsSetOne.savedSearchMenu, menu);
        editMenuItem = menu.findItem(ViewIds.editMenuItemId);
        if (editMenuItem != null) {
            editMenuItem.setVisible(hasSavedSearches);
            updateEditLabel(editMode);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Receives the search saved by the editor and puts it into the adapter in place of the old
     * entry.
     */
    public void onEvent(EditSearchCriteriaFragment.SavedSearchEvent event) {
        if (event.search != null && adapter != null) {
            adapter.updateSearch(event.search);
        }
        EventBusHelper.hasStickyEvent(event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ViewIds.editMenuItemId) {
            onEditClicked();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A new task is created on every call, since an AsyncTask instance can be executed only once.
     */
    private void loadSearches() {
        loadTask = new LoadSavedSearchesTask(this);
        loadTask.execute();
    }

    public static SavedSearchListFragment newInstance() {
        SavedSearchListFragment result = new SavedSearchListFragment();
        result.setArguments(new Bundle());
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_IS_EDIT_MODE, editMode ? 1 : 0);
    }

    /**
     * Restarts the load if onStop cancelled it before it finished.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBusHelper.registerIfAbsent(this);
        if (loadTask != null && loadTask.isCancelled()) loadSearches();
    }

    /**
     * Unregisters from the event bus and cancels both pending tasks so none of them updates the
     * fragment while it is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        EventBusHelper.unregister(this);
        TaskUtils.cancelTask(cartInfoTask, true);
        TaskUtils.cancelTask(loadTask, true);
    }

    /**
     * The help dialog is shown only when turning edit mode on, with the API available, preferences
     * present, the help not yet confirmed, a context present and not a third-party build. Only its
     * positive button enables edit mode and records the flag.
     */
    private void onEditClicked() {
        final SharedPreferences prefs = BaseApplication.getSharedPreferences();
        boolean needsHelp =!editMode && ApiManager.getInstance().isApiAvailable() && prefs != null
                && !prefs.getBoolean(PREF_SEEN_EDIT_HELP, false) && getContext() != null && !PackageCheckKtKt.isThirdPartyBuild(getContext());
        if (needsHelp) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(StringIds.savedSearchEditHelpTitle);
            builder.setMessage(StringIds.savedSearchEditHelpMessage);
            builder.setPositiveButton(StringIds.okButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setEditMode(true);
                    prefs.edit().putBoolean(PREF_SEEN_EDIT_HELP, true).apply();
                }
            });
            builder.create();
            builder.show();
        } else {
            setEditMode(!editMode);
        }
    }

    /**
     * The view's tag is set in getView; searches without an id are ignored. On confirm the row is
     * removed from the adapter first, then the server delete runs, and the id is sent with the
     * analytics event.
     */
    private void confirmDelete(View v) {
        final SavedSearch search = (SavedSearch) v.getTag();
        if (search != null && search.getId() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(StringIds.deleteSearchTitle);
            builder.setMessage(StringIds.deleteSearchMessage);
            builder.setPositiveButton(StringIds.deleteButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    adapter.removeSearch(search);
                    (new DeleteSavedSearchTask(search, SavedSearchListFragment.this)).execute();
                    HashMap<String, String> extras = new HashMap<>(1);
                    extras.put("identifier", search.getId());
                    HsAnalytics.trackEvent("search", "delete saved search", null, null, extras);
                }
            });
            builder.setNegativeButton(StringIds.cancelButton, null);
            builder.create();
            builder.show();
        }
    }

    /**
     * In edit mode, editable searches open the editor and other taps do nothing but reset the
     * selection. Outside edit mode, searches with criteria are posted, or sent to the download
     * dialog first. Searches without criteria fetch cart ids when the API is available, or
     * otherwise become a listing-id search.
     */
    private void onSearchClicked(View view, SavedSearch search) {
        FilterCriteria criteria = search.getFilterCriteria();
        if (editMode) {
            selectedPosition = -1;
            if (search.isNotifyNew() && criteria != null) {
                openEditCriteria(search);
                HashMap<String, String> extras = new HashMap<String, String>(1);
                extras.put("identifier", search.getId());
                HsAnalytics.trackEvent("search", "edit saved search", null, null, extras);
            }
        } else if (criteria != null) {
            String bsUrl = null;
            MraSearchItem mraSearchItem = criteria.getSearchItem();
            if (mraSearchItem != null && mraSearchItem.getType() == HomeOptions.SearchItem.BOUNDED_SEARCH) {
                bsUrl = mraSearchItem.getUrl();
            }
            // A bounded search with a URL but no stored GeoJSON data goes through the download
            // dialog; every other search with criteria is posted at once.
            if (!TextUtils.isEmpty(bsUrl) && TextUtils.isEmpty(criteria.getGeoJsonData())) {
                showDownloadDialog(criteria);
            } else {
                postSearch(criteria);
            }
        } else {
            if (ApiManager.getInstance().isApiAvailable()) {
                // Any earlier cart request is cancelled first, so only the most recent tap can
                // deliver properties.
                TaskUtils.cancelTask(cartInfoTask, true);
                cartInfoTask = new LoadCartPropertiesTask(this, view, search.getValue());
                cartInfoTask.execute(search);
                HsAnalytics.trackEvent("mls integration", "view saved search", "from mls menu");
                HsAnalytics.track(AnalyticsEvent.create("Connect MLS Saved Search Run"));
            } else {
                // Without the API the search is built from its value with no property ids, and the
                // saved search id is attached to it.
                FilterCriteria fc = SearchCriteriaFactory.createSavedSearchCriteria(search.getValue(), null);
                fc.setSavedSearchId(search.getId());
                EventBusHelper.postEvent(new AnnotationEvent(AnnotationEvent.Type.ListingIds, fc));
                HsAnalytics.trackEvent("search", "saved search", "from menu");
            }

        }
    }

    private void postSearch(FilterCriteria c) {
        EventBusHelper.postEvent(new AnnotationEvent(AnnotationEvent.Type.SavedSearch, c));
        HsAnalytics.trackEvent("search", "saved search", "from menu");
    }

    /**
     * Builds criteria named after the search and makes the criteria's property id list hold the
     * loaded ids before posting them as an AnnotationEvent.
     */
    private void onPropertiesLoaded(List<String> propertyUids, String searchName) {
        setEmptyStateVisible(false);
        Timber.d("Loaded " + propertyUids.size() + " properties");
        Timber.d("PropertyUids: " + propertyUids.toString());
        FilterCriteria criteria = SearchCriteriaFactory.createSavedSearchCriteria(searchName, propertyUids);
        dev.jaldalix.ktx.CollectionKtKt.replaceWith(criteria.getPropertyUids(), propertyUids);
        EventBusHelper.postEvent(new AnnotationEvent(criteria));
    }

    private void updateEditLabel(boolean editMode) {
        int resId = editMode ? StringIds.doneLabel : StringIds.editLabel;
        if (editButton != null) {
            editButton.setText(resId);
        } else if (editMenuItem != null) {
            editMenuItem.setTitle(resId);
        }
    }

    /**
     * Refreshing the adapter makes getView and isEnabled redraw every row for the new mode.
     */
    private void setEditMode(boolean editMode) {
        this.editMode = editMode;
        updateEditLabel(editMode);
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds the list view and wires the edit button, row clicks, the legacy scroll reload and the
     * text filter to the adapter created in onCreate.
     */
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutIds2.savedSearchList, container, false);
        if (rootView != null) {
            // The edit button's visibility uses whatever list was retrieved before this view was
            // built; a later load updates it through updateEditControlVisibility.
            hasSavedSearches = hasEditableSearches(getRetrievedDataList());
            editButton = rootView.findViewById(ViewIds.editButtonId);
            if (editButton != null) {
                editButton.setVisibility(hasSavedSearches ? View.VISIBLE : View.GONE);
                updateEditLabel(editMode);
                editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onEditClicked();
                    }
                });
            }
            ListView savedSearchList = rootView.findViewById(android.R.id.list);
            savedSearchList.setAdapter(adapter);
            savedSearchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // A tap on the row already stored in selectedPosition is ignored; the item
                    // comes from the adapter and therefore from the currently filtered list.
                    if (selectedPosition != i) {
                        selectedPosition = i;
                        ListAdapter adapter = (ListAdapter) adapterView.getAdapter();
                        SavedSearch search = (SavedSearch) adapter.getItem(i);
                        onSearchClicked(view, search);
                    }
                }
            });
            if (ApiManager.getInstance().isLegacy()) {
                savedSearchList.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                        // With 20 items the threshold is 20 - 1 - 3 = 16, so a reload starts when
                        // scrolling stops with row 16 or later visible.
                        if (scrollState == SCROLL_STATE_IDLE) {
                            // Reload once the list has scrolled to within a few items of its end
                            if (absListView.getLastVisiblePosition() >= (absListView.getCount() - 1 - 3)) {
                                loadSearches();
                            }
                        }
                    }

                    @Override
                    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    }
                });
            }
            final EditText searchEditText = rootView.findViewById(ViewIds.searchEditTextId);

            if (searchEditText != null) {
                searchEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // The text is read from the field itself; filtering runs asynchronously
                        // and the visible list changes only when the filter publishes its results.
                        String filter = searchEditText.getText().toString();
                        adapter.getFilter().filter(filter);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }

            // The empty state is shown when TaskUtils.cancelTask(loadTask, false) returns true.
            if (TaskUtils.cancelTask(loadTask, false)) {
                setEmptyStateVisible(true);
            }
        }
        return rootView;
    }

    @Override
    public String getScreenName() {
        // The fragment's TAG, its simple class name, doubles as its screen name.
        return TAG;
    }
}
