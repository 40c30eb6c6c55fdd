/*
 * Builds a listing-search screen: a search bar with server-fed suggestions over sections of filter
 * rows defined by BrandConfig, and turns the user's choices into a FilterCriteria posted as a
 * SearchEvent. buildSearchRows creates one ListView per section, while buildSectionRows resolves
 * each field's condition clauses, writes configured values and defaults into the criteria and
 * picks a row type. Row clicks open a toggle or picker whose result is kept only after
 * ensureAccountSelected passes, and the rows are rebuilt when the field drives a condition.
 * Suggestions return through onSuggestionSelected, which may load a boundary or geocode before
 * posting.
 */
package com.aldevex.fragments;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.aldevex.BaseApplication;
import com.aldevex.ColorRes;
import com.aldevex.DimenRes;
import com.aldevex.DrawableIds2;
import com.aldevex.FilterCriteria;
import com.aldevex.LayoutIds2;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.adapters.SearchCriteriaAdapter;
import com.aldevex.adapters.SearchSuggestionAdapter;
import com.aldevex.analytics.AnalyticsEvent;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.apis.MraSearchItem;
import com.aldevex.apis.client.MraApiService;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.EventBusHelper;
import com.aldevex.events.MessageEvent;
import com.aldevex.events.VowAccountEvent;
import com.aldevex.listings.LoginSession;
import com.aldevex.login.AgentSession;
import com.aldevex.models.SearchCriteriaRow;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.search.HomeOptions;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;
import com.aldevex.search.PropertyField;
import com.aldevex.search.RangeValue;
import com.aldevex.search.SearchCriteriaFactory;
import com.aldevex.search.SearchCriteriaRowType;
import com.aldevex.search.SearchFieldType;
import com.aldevex.search.WidgetType;
import com.aldevex.tasks.BoundaryTask;
import com.aldevex.tasks.GeocodeTask;
import com.aldevex.util.AccountUtils;
import com.aldevex.util.FeatureFlags;
import com.aldevex.util.ListingPatternChecker;
import com.aldevex.util.MlsManager;
import com.aldevex.util.SavedSearchUtil;
import com.aldevex.util.ViewUtils;
import com.aldevex.util.ViewUtils2;
import com.aldevex.widgets.LinkSpan;
import com.aldevex.widgets.ProgressButton;
import com.aldevex.widgets.ProgressEditText;

import io.github.inflationx.calligraphy3.CalligraphyUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import timber.log.Timber;

/**
 * Acts as the SearchCriteriaAdapter.RowListener for each adapter it creates, so inline row
 * controls report back through onOptionSelected and onRangeValueSelected; TAG also serves as the
 * analytics screen name.
 */
public class SearchCriteriaFragment extends BaseDialogFragment implements SearchCriteriaAdapter.RowListener {

    /**
     * Tag to be used when adding this fragment to a FragmentManager.
     */
    public static final String TAG = SearchCriteriaFragment.class.getSimpleName();

    /**
     * Snapshot of the criteria taken before a suggestion is applied, or restored from saved state;
     * applyDefaultValue prefers its checkbox, date and range values over configured defaults, and
     * clearSearchFields resets it along with the working criteria.
     */
    protected FilterCriteria previousCriteria;
    /**
     * Working criteria that rows read from and write to; picker, toggle and option-list edits are
     * made on a copy that replaces this object only when ensureAccountSelected accepts it, so a
     * refused change leaves it as it was.
     */
    protected FilterCriteria criteria;
    protected ProgressEditText searchEditText;
    protected ListView suggestionList;
    protected View suggestionOverlay;
    protected SearchSuggestionAdapter suggestionAdapter;
    /**
     * Set in onCreate from whether the configuration has a non-empty searchSuggestionsUrl; when
     * false the suggestion list is never resized, updateSearchState does nothing and the keyboard
     * search action clicks the search button instead.
     */
    protected boolean suggestionsEnabled = false;
    /**
     * Last geocoding task started by resolveRegionSearch; it is replaced on each start and reports
     * back through onAddressResolved.
     */
    protected GeocodeTask geocodeTask;
    /**
     * Pending suggestion request; each new query replaces it, and cancelSearchTasks or loss of
     * focus cancels it.
     */
    protected SearchQueryTask searchQueryTask;
    /**
     * Boundary download for a BOUNDED_SEARCH suggestion; a running one is cancelled before a new
     * one starts, so only the latest boundary reaches the criteria.
     */
    protected BoundaryTask boundedSearchTask;
    /**
     * Rows built by buildSectionRows, keyed by the id of each section's ListView and ordered by
     * row position; the item click listener, updateRowText and setSectionVisibility look rows up
     * by that id and position, so it must be replaced whenever the rows are rebuilt.
     */
    protected SparseArray<ArrayList<SearchCriteriaRow>> sectionRows;
    protected BrandConfig appSettings;
    protected ProgressButton searchButton;
    protected Button saveSearchButton;
    /**
     * While true, onQuery ignores text changes, so writing a chosen item's label into the search
     * bar does not start a new suggestion request; onSuggestionSelected sets it first, and it is
     * cleared at the end of that method or in onAddressResolved after geocoding.
     */
    protected boolean selectingSuggestion;
    /**
     * Mirrors the last showMapOverlay value given to updateSearchBar and is also set by the
     * CENTER_AT branch of onSuggestionSelected; while true, resolveRegionSearch skips geocoding,
     * updateSearchBar keeps the criteria's search item and clearSearchFocus keeps the search text.
     */
    protected boolean regionSearchActive;
    protected View rootView;
    /**
     * Keyboard height last applied by setListHeight, or zero when the keyboard is hidden; the
     * layout listener compares against it so the list is only re-laid out when the height really
     * changes.
     */
    protected int keyboardHeight;
    /**
     * Suggestion list height measured once at its first layout, before any keyboard appears;
     * setListHeight subtracts the keyboard height from it.
     */
    protected int listHeight;
    /**
     * Maps each lower-cased section name to the id of its ListView as created by
     * createSectionViews; buildSectionRows skips fields whose section is not in it.
     */
    protected HashMap<String, Integer> listViewIds;
    /**
     * Section list id of the last clicked row, saved in onSaveInstanceState together with rowIndex
     * and searchFieldParams so restoreDialogState can point a recreated picker dialog back at the
     * same row.
     */
    int listViewId;
    int rowIndex;
    Bundle searchFieldParams;
    /**
     * Names of fields referenced by any condition evaluated so far, added by evaluateCondition
     * without duplicates; a change to one of them rebuilds the rows so dependent options, defaults
     * and section visibility follow the new value.
     */
    protected List<String> conditionFields;
    /**
     * Display text per field: picker results are stored under the field name, while
     * clearSearchFields stores reset values under "option" followed by the field name.
     */
    protected Map<String, String> displayValues;
    /**
     * Whether the hosting drawer is open; the search field's focus handler does nothing while this
     * is false.
     */
    boolean drawerOpen;
    /**
     * Set when the search field gains focus while the drawer is closed, so setDrawerOpen can ask
     * for focus again once the drawer opens.
     */
    boolean focusPending;

    /**
     * Both flags start false and dialog mode from BaseDialogFragment is switched off before any
     * lifecycle call runs.
     */
    public SearchCriteriaFragment() {
        conditionFields = new ArrayList<>();
        displayValues = new HashMap<>();
        drawerOpen = false;
        focusPending = false;
        setAlertDialogMode(false);
    }

    /**
     * Estimates the software keyboard height on each global layout and resizes the suggestion list
     * to fit above it; it is attached while the search field has focus and removed when focus is
     * lost.
     */
    protected ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        public void onGlobalLayout() {
            Rect r = new Rect();

            //r will be populated with the coordinates of your view that area still visible
            rootView.getWindowVisibleDisplayFrame(r);

            DisplayMetrics metrics = getResources().getDisplayMetrics();

            //get screen height and calculate the difference with the useable area from the r
            int height = metrics.heightPixels;
            // The hidden part of the screen is the display height minus the visible frame height,
            // less the status bar. For example, a 2000 px display with a 1100 px visible frame and
            // a 60 px status bar gives 2000 - 1100 - 60 = 840, above the 100 px threshold, so the
            // list is shrunk by 840 px unless that height is already applied.
            int diff = height - (r.bottom - r.top);
            Resources resources = getResources();
            // The status bar height is looked up by its platform resource name; when the lookup
            // returns 0 the status bar stays in the difference.
            int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                diff -= resources.getDimensionPixelSize(resourceId);
            }

            // a large difference means the keyboard is shown, so shrink the suggestion list
            if (diff > 100) {
                // only resize when the keyboard height changed
                if (diff != keyboardHeight) {
                    setListHeight(diff);
                }
            }
            else { //no keyboard, reset the suggestion list height
                // Only resets when a keyboard height was recorded, so ordinary layouts without a
                // keyboard leave the list alone.
                if (keyboardHeight != 0) {
                    setListHeight(0);
                }
            }
        }

    };

    /**
     * Merges a later condition result (source) into the bundle resolved so far (target): every key
     * of source overwrites target, then option lists and default value lists found on both sides
     * are combined, and isHidden stays true only when both set it. Target's values are read before
     * putAll, which would replace them. For example, target defaults [A, B] and source defaults
     * [B, C] give [A, B, C], and isHidden true merged with a missing isHidden gives false, since
     * getBoolean returns false for an absent key.
     */
    private void mergeBundles(Bundle source, Bundle target) {
        if (source == null) {
            return;
        }
        OptionList optionList0 = source.getParcelable("optionList");
        OptionList optionList1 = target.getParcelable("optionList");

        ArrayList<String> defaults0 = source.getStringArrayList("defaultValueList");
        ArrayList<String> defaults1 = target.getStringArrayList("defaultValueList");

        boolean hidden0 = source.getBoolean("isHidden");
        boolean hidden1 = target.getBoolean("isHidden");

        target.putAll(source);
        if (optionList0 != null && optionList1 != null) {
            // The merged option list starts from a copy of the target's options and then appends
            // the source's, so the earlier clause's options come first.
            OptionList mergedOptions = new OptionList(optionList1);
            mergedOptions.addAll(optionList0);
            target.putParcelable("optionList", mergedOptions);
        }
        if (defaults0 != null && defaults1 != null) {
            // Merge the default value lists!
            ArrayList<String> mergedValues = new ArrayList<String>(defaults1);
            for (String item: defaults0) {
                if (!mergedValues.contains(item)) {
                    mergedValues.add(item);
                }
            }
            target.putStringArrayList("defaultValueList", mergedValues);
        }
        // Non-short-circuit AND of two booleans gives the same result as &&; a section or field
        // stays hidden only when every merged clause hides it.
        target.putBoolean("isHidden", hidden0 & hidden1);
    }

    /**
     * Runs at the end of setupViews and only when the fragment is recreated from saved state: it
     * replays the saved search item, reattaches a listener to any picker dialog the
     * FragmentManager restored under "optionFragmentDialog" using the row coordinates saved in
     * onSaveInstanceState, and reopens the drawer if it was open.
     */
    private void restoreDialogState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Before applying saved field values from dialogs, ensure that we apply the values from
            // the "main" list of criteria as a baseline, otherwise the dialog values will be
            // applied to an incomplete criteria object!
            criteria = previousCriteria.copy();
            // The baseline comes from previousCriteria, which onCreate set to a copy of the
            // parceled criteria; a saved search item is then replayed through the normal selection
            // path with a null anchor, so the search bar and criteria match it again.
            MraSearchItem item = criteria.getSearchItem();
            if (item != null) {
                onSuggestionSelected(null, item);
            }

            final Fragment fragment = getFragmentManager().findFragmentByTag("optionFragmentDialog");
            // These hold what onRowClicked last recorded; if no row was clicked before the state
            // was saved, both are 0.
            final int listId = savedInstanceState.getInt("listViewId");
            final int index = savedInstanceState.getInt("index");

            final Bundle fieldParams = savedInstanceState.getBundle("searchFieldParams");
            // The dialog's type decides which apply method its callback is routed to; a restored
            // dialog of any other type is left without a listener.
            if (fragment != null) {
                if (fragment instanceof OptionSelectDialogFragment) {
                    ((OptionSelectDialogFragment)fragment).setListener(new OptionSelectDialogFragment.SelectionListener() {
                        @Override
                        public void onSelectionChanged(OptionSelectDialogFragment dialog, List<OptionItem> items) {
                            applyOptionList(fieldParams, items, listId, index);
                        }
                    });
                }
                else if (fragment instanceof RangeSelectDialogFragment) {
                    ((RangeSelectDialogFragment)fragment).setSelectionListener(new RangeSelectDialogFragment.OnRangeSelectedListener() {
                        @Override
                        public void onRangeSelected(RangeSelectDialogFragment dialog, RangeValue range) {
                            applyRangeValue(fieldParams, range, listId, index);
                        }
                    });
                } else if (fragment instanceof DatePickerDialogFragment) {
                    ((DatePickerDialogFragment)fragment).setDateSelectListener(new DatePickerDialogFragment.DateSelectListener() {
                        @Override
                        public void onDateSelected(DatePickerDialogFragment dialog, Calendar calendar) {
                            applyDateSelection(fieldParams, calendar, listId, index);
                        }
                    });

                }
            }
            boolean isOpen = savedInstanceState.getBoolean("drawerOpen");
            if (isOpen) {
                // Posted through a Handler on the calling thread's looper so setDrawerOpen runs
                // after the current setup pass, once the view hierarchy is in place.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        setDrawerOpen(true);
                    }
                });
            }
        }

    }

    /**
     * Cancels the pending suggestion request with interruption and turns the loading indicator off
     * here, because a cancelled AsyncTask does not reach onPostExecute, where the indicator is
     * otherwise switched off.
     */
    private void cancelSearchTasks() {
        if (searchQueryTask != null) {
            searchQueryTask.cancel(true);
            searchQueryTask = null;
        }
        searchEditText.setLoading(false);
    }

    /**
     * Hides the save-search button when SavedSearchUtil reports no saved-search info; otherwise
     * shows it and lets updateSearchButtonState decide whether it is enabled.
     */
    private void updateSaveButton() {
        if (saveSearchButton != null) {
            if (!SavedSearchUtil.hasSavedSearchInfo()) {
                saveSearchButton.setVisibility(View.GONE);
            }
            else {
                saveSearchButton.setVisibility(View.VISIBLE);
                updateSearchButtonState();
            }
        }
    }

    /**
     * Brings the search bar in line with the criteria. A criteria without a typed search item gets
     * a synthetic LISTING item labelled with the search title, flagged as a hidden-listings search
     * when that title matches the localized hidden-listings title. FILTER and LISTING items are
     * shown as an enabled selection, SERVER_AREA and BOUNDED_SEARCH items through applySearchItem,
     * and other types fall through to the checks below.
     */
    protected void updateSearchState() {
        if (suggestionsEnabled) {
            MraSearchItem item = criteria.getSearchItem();
            if (item == null || item.getType() == null) {
                item = MraSearchItem.mraSearchItemFromType(HomeOptions.SearchItem.LISTING);
                final String searchTitle = criteria.getSearchTitle();
                item.setDisplayString(searchTitle);

                // Handle hidden listing searches
                final String hiddenListingTitle = getString(StringIds.hidden_listings_title);
                if (hiddenListingTitle.equalsIgnoreCase(searchTitle)) {
                    item.setHiddenListings(true);
                }
            } else {
                switch (item.getType()) {
                    case FILTER:
                    case LISTING:
                        updateSearchBar(true, false, true, item);
                        return;
                    case SERVER_AREA:
                    case BOUNDED_SEARCH:
                        applySearchItem(true, item);
                        return;
                    default:
                        break;
                }
            }

            // Agent and region-list searches show the item without enabling search; list searches
            // by property ids outside map mode, favorites, hidden listings and saved searches show
            // it enabled; anything else empties the search text.
            if (!TextUtils.isEmpty(criteria.getAgent()) || criteria.getSearchType() == HomeOptions.SearchType.REGION_LIST) {
                updateSearchBar(true, false, false, item);
            }
            else if ((!criteria.isMapSearchMode() && (criteria.getPropertyUids() != null) && !(criteria.getPropertyUids().isEmpty()))
                    || criteria.isPropertyFlagSet(PropertyField.FAVORITE) || criteria.isPropertyFlagSet(PropertyField.HIDDEN_LISTING)
                    || !TextUtils.isEmpty(criteria.getSavedSearchId())) {
                updateSearchBar(true, false, true, item);
            }
            else if (searchEditText != null) {
                searchEditText.setText("");
            }
        }
    }

    @Override
    public int getPhoneStyle() {
        return ViewIds.search_criteria_container;
    }

    /**
     * Posts a SearchEvent flagged notifyOnly that carries no criteria; the search button uses it
     * when a single listing is selected.
     */
    protected void postNotifyEvent() {
        EventBusHelper.postEvent(new SearchEvent(true));
    }

    @Override
    public int getTitleResId() {
        return StringIds.search_options_title;
    }

    /**
     * Posts with no search item, which selects the criteria-only SearchEvent constructor with
     * resetCriteria and keepSuggestions false.
     */
    protected void postSearch(FilterCriteria criteria) {
        postSearchWithItem(criteria, null);
    }


    /**
     * Called by the adapter when an inline option control picks index which; the chosen item
     * becomes a one-item selection applied through applyOptionSelection, which passes no row
     * coordinates, so no row text is rewritten.
     */
    @Override
    public void onOptionSelected(SearchCriteriaRow row, int which) {
        Bundle args = row.getExtras();
        String fieldName = args.getString("fieldName");
        OptionItem item = getOptionList(fieldName, args).getItem(which);

        List<OptionItem> optionItems = new ArrayList<>();
        optionItems.add(item);
        applyOptionSelection(args, optionItems);
    }

    protected boolean isDialogShowing() {
        return getDialog() != null && getDialog().isShowing();
    }

    protected void postSearchWithItem(FilterCriteria criteria, HomeOptions.SearchItem item) {
        postSearchEvent(criteria, item, false);
    }

    /**
     * An empty search, as defined by isEmptySearch, clears the search text before posting. With a
     * search item the event uses the item constructor, which sets resetCriteria and
     * keepSuggestions to false, so keepSuggestions only takes effect when item is null.
     */
    protected void postSearchEvent(FilterCriteria criteria, HomeOptions.SearchItem item, boolean keepSuggestions) {
        // Dismiss the dialog, if it is showing, before posting the search
        if (isDialogShowing()) {
            dismissDialog();
        }

        if (searchEditText != null) {
            if (isEmptySearch()) {
                searchEditText.setText("");
            }
        }
        if (item != null) {
            EventBusHelper.postEvent(new SearchEvent(criteria, item));
        } else {
            EventBusHelper.postEvent(new SearchEvent(criteria, false, keepSuggestions));
        }
    }

    /**
     * Only DATE fields are handled; other field types change nothing. The date is set on a copy
     * that becomes the working criteria only when ensureAccountSelected accepts it, and the row
     * then shows it as full weekday name, short month and day of month; a refused change removes
     * the display value and blanks the row text. updateRowText runs in both cases.
     */
    protected void applyDateSelection(Bundle extras, Calendar cal, int listId, int index) {
        SearchFieldType fieldType = SearchFieldType.fromString(extras.getString("fieldType"));
        if (fieldType == SearchFieldType.DATE) {
            String fieldName = extras.getString("fieldName");
            FilterCriteria newCriteria = criteria.copy();
            newCriteria.setDateField(fieldName, new Date(cal.getTimeInMillis()));

            String dateText = "";
            if (ensureAccountSelected(newCriteria)) {
                criteria = newCriteria;
                SimpleDateFormat format = new SimpleDateFormat("EEEE, MMM d", Locale.getDefault());
                dateText = format.format(cal.getTimeInMillis());
                displayValues.put(fieldName, dateText);
            }
            else { // Failed criteria validation
                displayValues.remove(fieldName);
            }
            updateRowText(extras, dateText, listId, index);
        }
    }

    /**
     * Passes -1 for list id and index, which tells applyOptionList not to rewrite any row text.
     */
    protected void applyOptionSelection(Bundle extras, List<OptionItem> optionItems) {
        applyOptionList(extras, optionItems, -1, -1);
    }
    /**
     * Update the search criteria with the selected options for the given field.
     *
     * @param extras      Bundle of field extras, including field name and type!
     * @param optionItems List of option items chosen for this option list field.
     */
    protected void applyOptionList(Bundle extras, List<OptionItem> optionItems, int listId, int index) {
        // Only OPTION_LIST fields are handled. A null or empty selection is replaced by the
        // field's default, applied to the working criteria, before the copy is made. The copy is
        // kept only when ensureAccountSelected accepts it; items whose value is "any" in any case
        // are then stored on their own and the summary is built from the rest. For example, a
        // selection of just an "Any" item leaves no other items, so the criteria keeps [Any], the
        // display value is removed and the summary is the empty-value option's label or "Any".
        SearchFieldType fieldType = SearchFieldType.fromString(extras.getString("fieldType"));
        if (fieldType == SearchFieldType.OPTION_LIST) {
            String fieldName = extras.getString("fieldName");
            boolean showNumSelected = extras.getBoolean("alwaysShowSelectedCount");
            // With no selection, fall back to the field's default value
            if (optionItems == null || optionItems.isEmpty()) {
                applyDefaultValue(fieldName, fieldType, extras);
                optionItems = criteria.getOptionItems(fieldName);
            }

            FilterCriteria newCriteria = criteria.copy();
            // The cast requires optionItems to be an ArrayList at run time.
            newCriteria.setOptionItems(fieldName, (ArrayList<OptionItem>)optionItems);

            List<OptionItem> allItems = newCriteria.getOptionItems(fieldName);

            if (ensureAccountSelected(newCriteria)) {
                // Items whose value is "any" are taken out of the list and stored on their own
                ArrayList<OptionItem> anyItems = new ArrayList<>();
                if (allItems != null) {
                    for (OptionItem item : allItems) {
                        if (item.getValue().equalsIgnoreCase("any")) {
                            anyItems.add(item);
                        }
                    }
                }
                criteria = newCriteria;
                if (!anyItems.isEmpty()) {
                    allItems.removeAll(anyItems);
                    criteria.setOptionItems(fieldName, anyItems);
                }

                String optionText = formatOptionSummary(allItems, getOptionList(fieldName, extras), showNumSelected);
                displayValues.put(fieldName, optionText);

                if (allItems == null || allItems.isEmpty()) {
                    displayValues.remove(fieldName); // No options displayed, it's empty!
                } else {
                    OptionItem optionItem = (allItems.size() == 0) ? null : allItems.get(0);
                    // The field is cleared instead of displayed when the first item is null, or
                    // when the field is the extra field or the MLS ID field and the first item's
                    // value is empty; && binds tighter than ||, so the empty-value test applies
                    // only to those two fields.
                    if (optionItem == null || (PropertyField.EXTRA_FIELD == PropertyField.fromString(fieldName) || PropertyField.MLS_ID.getName().equalsIgnoreCase(fieldName)) && TextUtils.isEmpty(optionItem.getValue())) {
                        criteria.clearField(fieldName, SearchFieldType.OPTION_LIST);
                    } else {
                        // Replaces the summary stored above with the list's string form; the row
                        // itself still receives optionText.
                        displayValues.put(fieldName, allItems.toString());
                    }
                }
                // Row text is only rewritten when real row coordinates were passed, as the picker
                // dialog callbacks do.
                if (listId != -1 && index != -1) {
                    updateRowText(extras, optionText, listId, index);
                }
            }
        }
    }

    /**
     * Only range field types are handled, and range must be non-null. A non-empty range goes
     * through a copy and ensureAccountSelected and is shown via formatRange; an empty range is
     * cleared directly on the working criteria without that check. The row shows "Any" for an
     * empty range and also when the account check refuses the change.
     */
    protected void applyRangeValue(Bundle extras, RangeValue range, int listId, int index) {
        SearchFieldType fieldType = SearchFieldType.fromString(extras.getString("fieldType"));
        if (fieldType == SearchFieldType.MIN_RANGE || fieldType == SearchFieldType.MAX_RANGE || fieldType == SearchFieldType.MIN_MAX_RANGE) {
            String fieldName = extras.getString("fieldName");
            String rangeText = "Any";
            if (!range.isEmpty()) {
                FilterCriteria newCriteria = criteria.copy();
                newCriteria.setRangeValue(fieldName, range);

                if (ensureAccountSelected(newCriteria)) {
                    criteria = newCriteria;
                    rangeText = formatRange(range);
                    displayValues.put(fieldName, rangeText);
                }
            }
            else {
                criteria.setRangeValue(fieldName, null);
                displayValues.remove(fieldName);
            }
            updateRowText(extras, rangeText, listId, index);
        }
    }

    /**
     * refreshResults(false) recreates the section views starting at view id 1000; setCriteria then
     * installs a fresh FilterCriteria and, when the view exists, rebuilds the rows into those
     * views.
     */
    public void onSearchContextChanged() {
        Timber.d("onSearchContextChange() was called");
        refreshResults(false);
        setCriteria(new FilterCriteria()); // Reset to a fresh criteria object
    }

    /**
     * Applies a chosen suggestion by its type after snapshotting the criteria into
     * previousCriteria and clearing the saved-search mark. Listing and server-area items become a
     * list or region-list search by query or MLS number and post at once; bounded items load a
     * boundary; filter items run an "all with" text search; current-location and centre-at items
     * go to the map. CURRENT_LOCATION, and CENTER_AT without coordinates, return early; the other
     * cases end by selecting the item in the adapter and recording analytics.
     */
    protected void onSuggestionSelected(View anchor, final MraSearchItem item) {
        selectingSuggestion = true;
        final HomeOptions.SearchItem type = item.getType();
        previousCriteria = criteria.copy();

        // Analytics tracking parameters
        HashMap<String, String> analyticsParams = new HashMap<>();

        criteria.setHomeSpotterSavedSearch(false);
        FilterCriteria filterCriteria;
        switch (type) {
            case SERVER_AREA:
            case LISTING:
                // The query text wins over the MLS number when non-empty, and whichever is chosen
                // is stored as the MLS number while address, city or zip and category are cleared.
                String searchText = !TextUtils.isEmpty(item.getQuery()) ? item.getQuery() : item.getMlsNumber();
                criteria.setLocationSearchAddress("");
                criteria.setLocationSearchCityOrZipCode("");
                criteria.setSearchCategory("");
                criteria.setMlsNumber(searchText);
                criteria.setMlsId(item.getMlsId());
                criteria.setMapSearchMode(false);
                criteria.setSearchTitle(item.getSearchTitle());
                // LISTING maps to a LIST search and SERVER_AREA to REGION_LIST; the search bar is
                // enabled for LISTING only.
                criteria.setSearchType(
                        type == HomeOptions.SearchItem.LISTING ? HomeOptions.SearchType.LIST : HomeOptions.SearchType.REGION_LIST);

                criteria.setSearchItem(item);
                postSearchWithItem(criteria, type);
                updateSearchBar(true, false, (type == HomeOptions.SearchItem.LISTING), item);

                // Analytics classify the search as an MLS number search when the plain display
                // text contains "MLS#", and as a street address otherwise.
                analyticsParams.put("SearchType", item.getDisplayStringNoHtml().contains("MLS#") ? "mls_number" : "street_address");
                break;
            case BOUNDED_SEARCH:
                if (boundedSearchTask != null && boundedSearchTask.isRunning()) {
                    boundedSearchTask.cancel(true);
                }
                // Nothing is posted from these callbacks: success stores the GeoJSON url, the
                // polygons and the title on the working criteria, and each outcome ends the search
                // button's loading state started below.
                boundedSearchTask = new BoundaryTask(new BoundaryTask.Listener() {
                    @Override
                    public void onBoundaryLoaded(String url, List<CoordinateRegionPolygon> polygonList) {
                        if (polygonList != null) {
                            criteria.setGeoJsonData(url);
                            criteria.addMapPolygons(polygonList);
                            criteria.setSearchTitle(item.getSearchTitle());
                            if (searchButton != null) {
                                searchButton.setIsLoading(false);
                            }
                        }
                    }

                    @Override
                    public void onBoundaryError(CharSequence text) {
                        Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
                        if (searchButton != null) {
                            searchButton.setIsLoading(false);
                        }
                    }

                    @Override
                    public void onBoundaryCancelled() {
                        searchButton.setIsLoading(false);
                    }
                });
                if (searchButton != null) {
                    searchButton.setLoadingState(true, "Loading data...");
                }
                // The bounded flag and item are set before the task runs, so isEmptySearch already
                // treats the criteria as a bounded search while the boundary loads.
                criteria.setBoundedSearch(true);
                criteria.setSearchItem(item);
                boundedSearchTask.execute(item.getUrl());
                suggestionAdapter.selectItem(item);
                updateSearchBar(true, false, false, item);
                break;

            case FILTER:
                // Reuses the searchText variable declared in the LISTING case, which stays in
                // scope for the whole switch; a blank search text leaves this case without
                // posting.
                searchText = item.getSearchText();
                if (!TextUtils.isEmpty(searchText)) {
                    criteria.setLocationSearchAddress(searchText);
                    criteria.setSearchItem(item);
                    criteria.setMlsId(item.getMlsId());
                    criteria.setSearchTitle(item.getSearchTitle());
                    criteria.setMapSearchMode(false);
                    criteria.setSearchType(HomeOptions.SearchType.LIST);
                    // This flag makes buildSectionRows treat the criteria as outside search mode,
                    // so configured field values and defaults are not applied over the text
                    // search.
                    criteria.setBooleanField("all_with_search", true);

                    // With MLS switching enabled, limit the property statuses to those of the selected MLS
                    ArrayList<OptionItem> items = null;
                    if (AccountUtils.isMlsSwitchingEnabled()) {
                        items = AccountUtils.getDefaultStatusOptions();
                    }

                    // filterCriteria is the working criteria itself, not a copy; statuses become
                    // the MLS default statuses when MLS switching is on and are cleared otherwise,
                    // and property types are cleared.
                    filterCriteria = criteria;
                    filterCriteria.setOptionItems(PropertyField.PROPERTY_STATUS, items);
                    filterCriteria.setOptionItems(PropertyField.PROPERTY_TYPE, null);
                    postSearchWithItem(criteria, type);
                    updateSearchBar(true, false, true, item);

                    analyticsParams.put("SearchType", "all_with");
                }
                break;

            case CURRENT_LOCATION:
                // Shows the item in the search bar as a map selection without posting a search;
                // only the item and analytics are recorded, including a separate current-location
                // event, and the early return skips the shared tail below.
                applySearchItem(true, item);
                criteria.setSearchItem(item);
                selectingSuggestion = false;
                analyticsParams.put("SearchType", "current_location");

                HsAnalytics.trackEvent("search", "chose autocomplete", null, "SearchBarSearchConducted", analyticsParams);
                HsAnalytics.track(AnalyticsEvent.withProperty("Connect Autocomplete Option Selected", "search_type", type.getJsonName()));
                HsAnalytics.trackEvent("search", "select current location", "from autocomplete list");

                return;

            case CENTER_AT:
                // Determine if this means a center at coordinate or center at address search
                final double latitude = item.getLatitude();
                final double longitude = item.getLongitude();
                // Both coordinates must be non-zero to count as a coordinate search; for example,
                // an item at latitude 0 goes to the address-geocoding branch.
                if (latitude != 0 && longitude != 0) {
                    regionSearchActive = true;
                    criteria.setSearchType(HomeOptions.SearchType.REGION_MAP);
                    criteria.setMapCenter(latitude, longitude);
                    criteria.setSearchTitle(item.getSearchTitle());
                    postSearchWithItem(criteria, type);
                    applySearchItem(true, item);

                    analyticsParams.put("SearchType", ListingPatternChecker.matchesZipcodePattern(item.getDisplayStringNoHtml()) ? "zip" : "city");
                } else {
                    regionSearchActive = false; // Reset value
                    filterCriteria = criteria.copy();
                    // The city or zip query comes from the current search text and the address
                    // from the item's display string, all on a copy, so the working criteria only
                    // changes once geocoding succeeds; the centerAt flag tells onAddressResolved
                    // to apply the result to the working criteria.
                    filterCriteria.setLocationSearchCityOrZipCode(String.valueOf(searchEditText.getText()));
                    filterCriteria.setLocationSearchAddress(item.getDisplayString());
                    filterCriteria.setSearchType(HomeOptions.SearchType.REGION_MAP);
                    filterCriteria.setBooleanField("centerAt", true);

                    filterCriteria.setSearchItem(item);
                    // regionSearchActive was just reset, so the guard at the top of
                    // resolveRegionSearch does not block geocoding; the geocoding listener
                    // finishes the selection and clears selectingSuggestion.
                    resolveRegionSearch(filterCriteria);
                    return;
                }
                break;
        }

        // Selects the item in the adapter, then leaves selection mode so later text changes start
        // suggestion requests again.
        if (searchEditText.isSearchActive() || selectingSuggestion) {
            suggestionAdapter.selectItem(item);
        }
        selectingSuggestion = false;

        HsAnalytics.trackEvent("search", "chose autocomplete", null, "SearchBarSearchConducted", analyticsParams);
        HsAnalytics.track(AnalyticsEvent.withProperty("Connect Autocomplete Option Selected", "search_type", type.getJsonName()));
    }

    /**
     * Finishes a geocoded search. A null address shows a "location not found" alert while still
     * attached to an activity. A centre-at selection copies the coordinates onto the item, applies
     * its title and centre to the working criteria and posts that; any other geocoded search posts
     * the geocoded criteria centred on the address. selectingSuggestion is cleared in every case.
     */
    protected void onAddressResolved(Address address, FilterCriteria filterCriteria) {
        if (address == null) {
            if (getActivity() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setTitle(StringIds.location_not_found_title);
                builder.setMessage(StringIds.location_not_found_message);
                builder.setNeutralButton(StringIds.ok, null);
                builder.show();
            }
        } else {
            MraSearchItem item = filterCriteria.getSearchItem();

            // Analytics tracking parameters
            HashMap<String, String> analyticsParams = new HashMap<>();
            if (filterCriteria.isBooleanSet("centerAt") && item != null) {
                if (suggestionAdapter != null) {
                    item.setLatitude(address.getLatitude());
                    item.setLongitude(address.getLongitude());
                    suggestionAdapter.selectItem(item);
                }
                criteria.setSearchTitle(item.getSearchTitle());
                criteria.setMapCenter(address.getLatitude(), address.getLongitude());
                applySearchItem(true, item);
                postSearch(criteria);
                analyticsParams.put("SearchType", "google_list");
            }
            else {
                filterCriteria.setMapCenter(address.getLatitude(), address.getLongitude());
                postSearch(filterCriteria);
                analyticsParams.put("SearchType", "google_search");
            }
            HsAnalytics.trackEvent("search", "chose autocomplete", null, "SearchBarSearchConducted", analyticsParams);
            if (item != null) {
                HomeOptions.SearchItem type = item.getType();
                if (type != null) {
                    HsAnalytics.track(AnalyticsEvent.withProperty("Connect Autocomplete Option Selected", "search_type", type.getJsonName()));
                }
            }

        }
        selectingSuggestion = false;
    }

    /**
     * Called by the search button before posting. Limits results to featured listings when the
     * configuration asks for it and the stored agentLoggedIn preference is false, and sets the
     * MLS-number search category when the MLS number matches the MLS pattern but not the zip code
     * pattern.
     */
    protected void applyDefaults(FilterCriteria filterCriteria) {
        // Restrict to featured listings when configured to do so and no agent is logged in
        if ((appSettings.getBoolean("mraFeaturedOnlyIfLoggedOut"))
                && (!BaseApplication.getSharedPreferences().getBoolean("agentLoggedIn", false))) {
            filterCriteria.setPropertyFlag(PropertyField.FEATURED, true);
        }

        // An MLS number that is not a zip code gets the MLS number search category
        if (!TextUtils.isEmpty(filterCriteria.getMlsNumber()) && ListingPatternChecker.matchesMlsPattern(filterCriteria.getMlsNumber()) && (!ListingPatternChecker.matchesZipcodePattern(filterCriteria.getMlsNumber()))) {
            filterCriteria.setSearchCategory(getString(StringIds.search_category_mls_number));
        }
    }

    /**
     * Removes the given value or values from the field's current option items; only OPTION_LIST
     * fields are handled and a single String is treated as a one-element list. Matching items are
     * removed in place, by value, from the list returned by getOptionItems; other value types are
     * ignored.
     */
    protected void removeFieldValue(String fieldName, SearchFieldType fieldType, Object fieldValue) {
        if (fieldType == SearchFieldType.OPTION_LIST && fieldValue != null) {
            // Get or generate arraylist of string values to be parsed
            ArrayList<String> fieldValueList = null;
            if (fieldValue instanceof ArrayList<?>) {
                fieldValueList = (ArrayList<String>) fieldValue;
            } else if (fieldValue instanceof String) {
                fieldValueList = new ArrayList<>(1);
                fieldValueList.add((String) fieldValue);
            }
            ArrayList<OptionItem> existingOptions = criteria.getOptionItems(fieldName);
            if (fieldValueList != null && existingOptions != null) {
                for (Iterator<OptionItem> iterator = existingOptions.iterator(); iterator.hasNext();) {
                    OptionItem item = iterator.next();
                    if (fieldValueList.contains(item.getValue())) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Resets the search text, both criteria objects and the display values. Each boolean, date,
     * range and option field of the reset criteria is then recorded in displayValues under
     * "option" followed by the field name, the rows are rebuilt into the existing section views
     * and the save button is disabled.
     */
    protected void clearSearchFields(View anchor) {
        if (searchEditText != null) {
            searchEditText.setText("");
        }
        displayValues.clear();
        if (previousCriteria != null) {
            previousCriteria.resetToDefaults();
        }
        criteria.resetToDefaults();

        // Reset toggle states
        for (String fieldName : criteria.getBooleanFieldNames()) {
            displayValues.put("option" + fieldName, criteria.isBooleanSet(fieldName) ? "true" : "false");
        }

        // Reset dates
        for (String fieldName : criteria.getDateFieldNames()) {
            displayValues.put("option" + fieldName, criteria.getDate(fieldName).toString());
        }

        // Reset ranges
        for (String fieldName : criteria.getRangeFieldNames()) {
            displayValues.put("option" + fieldName, criteria.getRangeValue(fieldName).toString());
        }

        // Reset option lists
        for (String fieldName : criteria.getOptionFieldNames()) {
            displayValues.put("option" + fieldName, criteria.getOptionItems(fieldName).toString());
        }

        refreshResults(true);
        setSearchEnabled(false);
    }

    /**
     * Shrinks the suggestion list to sit above the keyboard, or restores MATCH_PARENT when height
     * is zero or less. For example, with listHeight 1500 and an 840 px keyboard the list becomes
     * 660 px tall; negative heights are recorded as 0. Does nothing when suggestions are disabled.
     */
    protected void setListHeight(int height) {
        if (suggestionsEnabled) {
            int searchListHeight = ViewGroup.LayoutParams.MATCH_PARENT;
            if (height > 0) {
                searchListHeight = listHeight - height;
            }

            keyboardHeight = Math.max(0, height);
            ViewGroup.LayoutParams params = suggestionList.getLayoutParams();
            params.height = searchListHeight;
            suggestionList.setLayoutParams(params);
        }
    }
    /**
     * Persists criteria to the application object (restored in loadInitialCriteria).
     */
    protected void persistCriteria() {
        // Do not persist criteria if current search criteria is for an agent or an MLS number
        if (criteria != null && TextUtils.isEmpty(criteria.getMlsNumber()) && TextUtils.isEmpty(criteria.getAgent())) {
            BaseApplication.getApp().setFilterCriteria(criteria);
        }
    }

    public boolean isSearchFocused() {
        return searchEditText != null && searchEditText.hasFocus();
    }

    /**
     * "Empty" ignores the filter rows and the search text: it only requires no agent, no
     * region-list type, no bounded search and neither the favorites nor the hidden-listings flag.
     */
    protected boolean isEmptySearch() {
        return TextUtils.isEmpty(criteria.getAgent()) && criteria.getSearchType() != HomeOptions.SearchType.REGION_LIST && !criteria.isBoundedSearch() && !criteria.isPropertyFlagSet(
                PropertyField.FAVORITE) && !criteria.isPropertyFlagSet(PropertyField.HIDDEN_LISTING);
    }

    protected void trackClearSearch() {
        HsAnalytics.trackEvent("search", "clear search", "from search criteria");
    }

    protected void trackResetSearch() {
        HsAnalytics.trackEvent("search", "reset search", "from search criteria");
    }

    /**
     * A condition without a searchCategory matches any criteria; otherwise the category must equal
     * the criteria's category ignoring case, so a criteria with no category never matches.
     */
    protected boolean matchesSearchCategory(Bundle extras) {
        String searchCategory = extras.getString("searchCategory");
        return (searchCategory == null) || searchCategory.equalsIgnoreCase(criteria.getSearchCategory());
    }

    /**
     * Reapplies a field's default. For checkbox, date and range fields a value held by
     * previousCriteria wins over the configured defaultValue; for option lists the order is
     * reversed: defaultValueList, then defaultValue, then previousCriteria. With no source the
     * field is left as it is, and other field types are ignored.
     */
    protected void applyDefaultValue(String optionName, SearchFieldType fieldType, Bundle extras) {
        switch (fieldType) {
            case CHECKBOX:
                // Use existing value if available, otherwise use the defaultValue extra, if present!
                if (previousCriteria != null && previousCriteria.hasBooleanField(optionName)) {
                    criteria.setBooleanField(optionName, previousCriteria.isBooleanSet(optionName));
                } else if (extras.containsKey("defaultValue")) {
                    setFieldValue(optionName, fieldType, extras.get("defaultValue"), false, extras);
                }
                break;

            case DATE:
                // Use existing value if available, otherwise use the defaultValue extra, if present!
                if (previousCriteria != null && previousCriteria.hasDateField(optionName)) {
                    criteria.setDateField(optionName, previousCriteria.getDate(optionName));
                } else if (extras.containsKey("defaultValue")) {
                    setFieldValue(optionName, fieldType, extras.get("defaultValue"), false, extras);
                }
                break;

            case MIN_RANGE:
            case MAX_RANGE:
            case MIN_MAX_RANGE:
                // Use existing value if available, otherwise use the defaultValue extra, if present!
                if (previousCriteria != null && previousCriteria.hasRangeField(optionName)) {
                    criteria.setRangeValue(optionName, previousCriteria.getRangeValue(optionName));
                } else if (extras.containsKey("defaultValue")) {
                    setFieldValue(optionName, fieldType, extras.get("defaultValue"), false, extras);
                }
                break;

            case OPTION_LIST:
                if (extras.containsKey("defaultValueList")) {
                    setFieldValue(optionName, fieldType, extras.get("defaultValueList"), false, extras);
                }
                else if (extras.containsKey("defaultValue")) {
                    setFieldValue(optionName, fieldType, extras.get("defaultValue"), false, extras);
                }
                else if (previousCriteria != null && previousCriteria.hasOptionField(optionName)) {
                    criteria.setOptionItems(optionName, previousCriteria.getOptionItems(optionName));
                }
                break;
        }
    }

    /**
     * Decides whether one condition clause matches the working criteria. Its field joins
     * conditionFields even when the result is false, so later edits to that field rebuild the
     * rows. The field type comes from the configuration: CHECKBOX compares conditionValue with the
     * field's boolean state, OPTION_LIST compares values, and any other type returns false. For
     * example, conditionValueList [Active, Pending] against selected items [Sold, Pending] matches
     * on Pending.
     */
    protected boolean evaluateCondition(Bundle condition) {
        String fieldName = condition.getString("conditionField");
        if (fieldName == null) {
            // If field name is missing, return true as if there are no conditions at all!
            return true;
        }
        else if (!conditionFields.contains(fieldName)) {
            conditionFields.add(fieldName);
        }

        // If condition is of type CHECKBOX, check isBooleanSet()
        SearchFieldType fieldType = appSettings.getSearchFieldType(fieldName);
        switch (fieldType) {
            case CHECKBOX:
                if (condition.containsKey("conditionValue") && (condition.getBoolean("conditionValue") == criteria.isBooleanSet(fieldName))) {
                    return true;
                }
                break;

            case OPTION_LIST:
                // Retrieve a list of possible condition values for comparison
                ArrayList<String> values = condition.getStringArrayList("conditionValueList");
                String value = condition.getString("conditionValue");
                if ((value != null) && (values == null)) {
                    // Build up a list of condition values
                    values = new ArrayList<>(1);
                    values.add(value);
                }

                if (values != null) {
                    ArrayList<OptionItem> itemList = criteria.getOptionItems(fieldName);
                    if (itemList == null || itemList.size() <= 0) {
                        // With nothing selected, only an "Any" condition value matches
                        if (values.contains("Any") || values.contains("any")) {
                            return true;
                        }
                    } else {
                        for (OptionItem item : itemList) {
                            if (values.contains(item.getValue())) {
                                return true;
                            }
                        }
                    }
                }
                break;
        }
        return false;
    }

    /**
     * Opening the drawer while focus is pending posts a focus request to the field's message
     * queue, so the focus handler can run with drawerOpen already true and do the setup it
     * skipped.
     */
    public void setDrawerOpen(boolean drawerOpen) {
        this.drawerOpen = drawerOpen;
        if (drawerOpen && focusPending) {
            searchEditText.post(new Runnable() {
                @Override
                public void run() {
                    searchEditText.requestFocus();
                }
            });
        }
    }

    /**
     * A condition without userRole always matches. Otherwise the stored "role" preference must
     * equal it ignoring case, and "public" also matches when no role is stored; for example role
     * "public" with an empty stored role matches, while any other role against an empty stored
     * role does not.
     */
    protected boolean matchesUserRole(Bundle condition) {
        String role = condition.getString("userRole");
        if (role != null) {
            String userRole = BaseApplication.getSharedPreferences().getString("role", "");
            return (userRole.equalsIgnoreCase(role) || ("public".equalsIgnoreCase(role) && userRole.equals("")));
        }
        return true;
    }

    /**
     * A VOW-restricted criteria is refused while nobody is logged in: the account dialog is shown
     * for that criteria, and false tells the caller to drop its copy.
     */
    protected boolean ensureAccountSelected(FilterCriteria newCriteria) {
        if (newCriteria.hasVowRestriction() && !LoginSession.isLoggedIn()) {
            AccountUtils.showAccountDialog(getFragmentManager(), newCriteria);
            return false;
        }
        return true;
    }

    /**
     * Update search options UI using the given filter criteria.
     *
     * @param criteria Search criteria object containing various params used to perform listing searches.
     */
    public void setCriteria(FilterCriteria criteria) {
        // Passing true as filterSaved means the existing section views are reused when the rows
        // are rebuilt.
        applyCriteria(criteria, true);
    }

    protected void clearSearchText() {
        if (searchEditText != null) {
            searchEditText.setText("");
            searchEditText.clearFocus();
        }
    }

    /**
     * Applies a copy of the provided filter criteria and refreshes the search rows
     * when the view exists.
     *
     * @param criteria     Filter criteria object containing various params used to perform listing searches.
     * @param filterSaved  Flag passed on when refreshing the search rows.
     */
    public void applyCriteria(FilterCriteria criteria, boolean filterSaved) {
        // A null criteria is ignored. Rows are rebuilt only when the view exists, since rebuilding
        // looks up the section views; the search bar and save button state are updated in either
        // case.
        if (criteria != null) {
            this.criteria = criteria.copy();
            if (getView() != null) {
                refreshResults(filterSaved);
            }
            updateSearchState();
            updateSearchButtonState();
        }
    }

    public void clearSuggestions() {
        if (suggestionAdapter != null) {
            suggestionAdapter.clearSuggestions();
        }
    }

    /**
     * selected true shows the item as a map selection with its text displayed and the clear button
     * hidden, without enabling search; false shows the default icon and, unless a region search is
     * active, drops the criteria's search item.
     */
    protected void applySearchItem(boolean selected, MraSearchItem searchItem) {
        updateSearchBar(selected, selected, false, searchItem);
    }

    /**
     * Called by the adapter for an inline range control. which counts from a leading "Any" entry,
     * so which 3 selects option 2; a MIN_RANGE field sets only the minimum and every other range
     * type only the maximum, while which 0 or a missing item clears the range. The change goes
     * straight to the working criteria without ensureAccountSelected.
     */
    @Override
    public void onRangeValueSelected(SearchCriteriaRow row, int which) {
        Bundle extras = row.getExtras();
        SearchFieldType fieldType = SearchFieldType.fromString(extras.getString("fieldType"));
        String fieldName = extras.getString("fieldName");
        RangeValue rangeValue = new RangeValue();
        if (which > 0) {
            // Index 0 is "Any", so option indexes are shifted by one
            OptionItem item = getOptionList(fieldName, extras).getItem(which - 1);
            if (item != null) {
                if (fieldType == SearchFieldType.MIN_RANGE) {
                    rangeValue = new RangeValue(item, null);
                } else {
                    rangeValue = new RangeValue(null, item);
                }
            }
        }

        // If range value is empty, remove any textual range value representation!
        if (rangeValue.isEmpty() || (fieldName == null)) {
            displayValues.remove(fieldName);
            criteria.setRangeValue(fieldName, null);
        }
        else {
            displayValues.put(fieldName, rangeValue.toString());
            criteria.setRangeValue(fieldName, rangeValue);
        }
        criteria.setHomeSpotterSavedSearch(false);
        updateSearchButtonState();
    }

    /**
     * The text is kept while a region search is active, so a selected location stays visible after
     * the field loses focus.
     */
    public void clearSearchFocus() {
        if (searchEditText != null) {
            searchEditText.clearFocus();
            if (suggestionsEnabled && !regionSearchActive) {
                searchEditText.setText("");
            }
        }
    }

    /**
     * showMapOverlay marks a selection and shows the item's icon, displaySearchText hides the
     * clear button, and only showMapOverlay together with searchEnabled hides the suggestion
     * overlay and the search button. Without a selection the default icon is shown and the
     * criteria's search item is dropped unless a region search is active.
     */
    protected void updateSearchBar(boolean showMapOverlay, boolean displaySearchText, boolean searchEnabled, MraSearchItem item) {
        // Don't attempt to update search bar text or visuals until view is ready!
        if (searchEditText == null) {
            return;
        }

        // Clear button is hidden while the item text is only being displayed
        searchEditText.setClearButtonVisible(!displaySearchText);

        int searchDrawableResId = 0;
        if (showMapOverlay && searchEnabled) {
            suggestionOverlay.setVisibility(View.INVISIBLE);
            if (searchButton != null) {
                searchButton.setVisibility(View.GONE);
            }
        }
        if (showMapOverlay) {
            searchDrawableResId = (item != null) ? item.getDrawableId() : 0;
            searchEditText.clearComposition();
            // A selection ends any in-progress composition and focus, so the field leaves editing
            // before its text is replaced below.
            searchEditText.clearFocus();
        } else {
            searchDrawableResId = DrawableIds2.searchbar_icon_default;

            if (!regionSearchActive) {
                criteria.setSearchItem(null); // Clear out any previously selected search item!
            }
        }

        String defaultText = "";
        if (item != null) {
            defaultText = item.getDisplayString();
        }
        if (searchEditText != null) {
            // The flag is restored before setText, so whether a query raised by the new text is
            // ignored depends on the caller's flag; onSuggestionSelected sets it before calling
            // here.
            boolean prevSelecting = selectingSuggestion;
            selectingSuggestion = true; // Set to true temporarily while the drawables change!
            searchEditText.setDrawables(searchDrawableResId, 0, 0, 0);
            selectingSuggestion = prevSelecting; // Restore previous flag setting!

            searchEditText.setText(defaultText);
        }
        // Set last, so the checks above still see the previous value.
        regionSearchActive = showMapOverlay;
    }

    /**
     * Turns the configured field bundles into rows per section and updates the working criteria
     * along the way. Fields without a name or with an unknown section are skipped, and each
     * field's conditions are resolved first. In search mode the resolved bundle's values are
     * applied to the criteria; hidden fields get no row and, in an empty search, fall back to
     * their defaults. The row type follows the widget and field type, and combinations not handled
     * below produce no row.
     */
    protected SparseArray<ArrayList<SearchCriteriaRow>> buildSectionRows(ArrayList<Bundle> fieldList, HashMap<String, Integer> listViewIds, boolean clearStaleValues) {
        SparseArray<ArrayList<SearchCriteriaRow>> sectionRows = new SparseArray<ArrayList<SearchCriteriaRow>>(listViewIds.size());

        if (fieldList == null) {
            Timber.e("No property search options found in configuration file!");
            return sectionRows;
        }
        String defaultLabel = getString(StringIds.search_option_any);
        // Field values are only applied to regular searches, not to favorites, hidden listings or "all with" searches
        boolean previouslySelected = criteria.isPropertyFlagSet(PropertyField.FAVORITE) || criteria.isPropertyFlagSet(PropertyField.HIDDEN_LISTING) || criteria.isBooleanSet(
                "all_with_search");
        boolean isSearchMode = !previouslySelected;
        for (Bundle item : fieldList) {
            String section = item.getString("section");
            if (section == null) {
                section = "default";
            }

            // Section names are matched lower-cased, as createSectionViews stores them, so a field
            // without a section lands in the section named default in any letter case, such as the
            // fallback section from getSectionList.
            Integer listViewId = listViewIds.get(section.toLowerCase());
            if (listViewId == null) {
                continue; //  Ignore invalid section names!
            }
            ArrayList<SearchCriteriaRow> rows = sectionRows.get(listViewId);
            if (rows == null) {
                rows = new ArrayList<SearchCriteriaRow>();
                sectionRows.put(listViewId, rows);
            }

            SearchFieldType fieldType = SearchFieldType.fromString(item.getString("fieldType"));
            String widget = item.getString("widgetType");
            WidgetType widgetType = WidgetType.getFieldWidgetType(widget, fieldType);
            String fieldName = item.getString("fieldName");
            if (fieldName == null) {
                continue; // Invalid field name!
            }
            // Later reads of isHidden, tableText, options and defaults use the resolved bundle,
            // and it becomes the row's extras, so clicks see the same overrides.
            item = resolveConditions(item); // Update item with condition fields resolved!

            // If search criteria field exists, replace any existing option values
            // with the fields from the criteria using type specific properties!
            if (isSearchMode) {
                applyFieldBundle(fieldName, fieldType, item);
            }

            // Skip updating UI for hidden rows!
            boolean isHidden = item.getBoolean("isHidden");
            if (isHidden) {
                // Keeps hidden fields from carrying earlier values into an empty regular search.
                if (isSearchMode && isEmptySearch()) {
                    criteria.clearField(fieldName, fieldType);
                    applyDefaultValue(fieldName, fieldType, item);
                }
                continue;
            }

            String rowLabel = item.getString("tableText");
            String rowValue = defaultLabel;
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MMM d", Locale.getDefault());

            SearchCriteriaRow row = null;
            if (widgetType != WidgetType.UNKNOWN) {
                switch (widgetType) {
                    case CHECKBOX:
                        if (fieldType == SearchFieldType.CHECKBOX) {
                            // Toggle row reflecting the boolean field value
                            row = new SearchCriteriaRow(rowLabel, null, SearchCriteriaRowType.ToggleRow);
                            row.setEnabled(criteria.isBooleanSet(fieldName));
                        } else if (fieldType == SearchFieldType.DATE) {
                            // Toggle row that is on when a date is set
                            row = new SearchCriteriaRow(rowLabel, null, SearchCriteriaRowType.ToggleRow);
                            Date date = criteria.getDate(fieldName);
                            // A date counts as set only when its time is after the epoch; null or
                            // non-positive times leave the toggle off.
                            row.setEnabled((date != null) && (date.getTime() > 0));
                        }
                        break;
                    case DATE_PICKER:
                        if (fieldType == SearchFieldType.DATE) {
                            Date date = criteria.getDate(fieldName);
                            if (date != null && date.getTime() != 0) {
                                rowValue = dateFormat.format(date);
                            }
                            row = new SearchCriteriaRow(rowLabel, rowValue, SearchCriteriaRowType.DateRow);
                        }
                        break;

                    case RANGE_PICKER:
                        if (fieldType == SearchFieldType.MIN_RANGE || fieldType == SearchFieldType.MAX_RANGE || fieldType == SearchFieldType.MIN_MAX_RANGE) {
                            RangeValue range = criteria.getRangeValue(fieldName);
                            if (range != null) {
                                rowValue = formatRange(range);
                            }
                            row = new SearchCriteriaRow(rowLabel, rowValue, SearchCriteriaRowType.SpinnerRow);

                        }
                        break;

                    case SLIDER:
                        if (fieldType == SearchFieldType.MIN_RANGE || fieldType == SearchFieldType.MAX_RANGE) {
                            RangeValue range = criteria.getRangeValue(fieldName);
                            if (range != null) {
                                rowValue = formatRange(range);
                            }
                            row = new SearchCriteriaRow(rowLabel, rowValue, SearchCriteriaRowType.SliderRow);

                            // Retrieve options for this search field!
                            OptionList options = getOptionList(fieldName, item);
                            if (options != null) {
                                row.setOptions(options.getLabels(getString(StringIds.search_option_any)));

                                // If range value is non-null, get the corresponding index based on
                                // fieldType (either min or max).
                                int limit = -1;  // Range unset, mapped to the "Any" index below

                                // Add one to the numeric option list index, since it won't
                                // contain an "Any" option at the beginning, but the slider does!
                                if (range != null) {
                                    // For example, a minimum equal to the third option's numeric
                                    // value gives index 2 and slider position 3, while an unset or
                                    // unmatched value gives -1 and position 0, the "Any" entry.
                                    if (fieldType == SearchFieldType.MIN_RANGE) {
                                        limit = options.indexOfNumericValue(range.getMin());
                                    } else {
                                        limit = options.indexOfNumericValue(range.getMax());
                                    }
                                }
                                limit = (limit >= 0) ? limit + 1 : 0; // Replace -1 index with zero for "Any" item!
                                row.setLimit(limit);
                            }
                        }
                        break;

                    case TOGGLE_SWITCH:
                        if (fieldType == SearchFieldType.OPTION_LIST) {
                            OptionList optionList = getOptionList(fieldName, item);

                            ArrayList<OptionItem> items = criteria.getOptionItems(fieldName);
                            if (isSearchMode && (items == null || items.isEmpty())) {
                                applyDefaultValue(fieldName, fieldType, item);
                                items = criteria.getOptionItems(fieldName);
                            }

                            int optionItemIndex = 0;
                            for (OptionItem item1 : (items != null) ? items : new ArrayList<OptionItem>()) {
                                // Use the option index of the first non-null selected item
                                if (item1 == null) {
                                    continue;
                                }
                                optionItemIndex = optionList.indexOfValue(item1.getValue());
                                break; // Must only be a single item when using switch widget!
                            }
                            // The two switch labels come from the first two options, and the
                            // switch position is the option-list index of the first non-null
                            // selected value, or 0 when nothing is selected.
                            row = new SearchCriteriaRow(optionList.getItem(0).getLabel(), optionList.getItem(1).getLabel(), optionItemIndex,
                                    SearchCriteriaRowType.ToggleSwitch);
                        }
                        break;

                    case OPTION_PICKER:
                        if (fieldType == SearchFieldType.OPTION_LIST) {
                            OptionList options = getOptionList(fieldName, item);

                            ArrayList<OptionItem> items = criteria.getOptionItems(fieldName);
                            if (isSearchMode && (items == null || items.isEmpty())) {
                                applyDefaultValue(fieldName, fieldType, item);
                                items = criteria.getOptionItems(fieldName);
                            }

                            // Drop selected options that are not in the field's option list,
                            // except for the MLS ID field
                            if (!PropertyField.MLS_ID.getName().equalsIgnoreCase(fieldName)) {
                                // Pruning runs before the summary, and the summary reads the
                                // field's items again, so values the option list no longer offers
                                // are not shown.
                                retainValidOptions(items, options);
                            }

                            boolean statusSpecial = item.getBoolean("alwaysShowSelectedCount");
                            // With alwaysShowSelectedCount set, a single selection shows as "1
                            // Selected " instead of its label.
                            rowValue = formatOptionSummary(criteria.getOptionItems(fieldName), options, statusSpecial);
                            row = new SearchCriteriaRow(rowLabel, rowValue, SearchCriteriaRowType.SpinnerRow);
                        }
                        break;
                }
                // Widget and field type combinations not handled above leave row null, so the
                // field gets no row.
                if (row != null) {
                    row.setExtras(item);
                    rows.add(row);
                }
            }
        }
        return sectionRows;
    }

    /**
     * Writes one configured value into the working criteria. A null value does nothing, and a
     * value of the wrong Java type for the field (Boolean, Long epoch milliseconds, RangeValue, or
     * a String or ArrayList of values for option lists) is ignored. Option values are looked up in
     * the field's option list; unknown values and duplicates are dropped, and if nothing valid
     * remains the field keeps its current items. For example, ["Active", "Bogus"] sets only the
     * Active item when only that value is offered.
     */
    protected void setFieldValue(String fieldName, SearchFieldType fieldType, Object fieldValue, boolean appendToList, Bundle extras) {
        if (fieldValue == null) {
            return;
        }
        switch (fieldType) {
            case CHECKBOX:
                // Cast boolean field value
                if (fieldValue instanceof Boolean) {
                    criteria.setBooleanField(fieldName, (Boolean) fieldValue);
                }
                break;

            case DATE:
                // Cast long field value and set criteria field!
                if (fieldValue instanceof Long) {
                    Date date = new Date((Long) fieldValue);
                    criteria.setDateField(fieldName, date);
                }
                break;

            case MIN_RANGE:
            case MAX_RANGE:
            case MIN_MAX_RANGE:
                // Apply range value if present, regardless of append/overwrite values
                if (fieldValue instanceof RangeValue) {
                    criteria.setRangeValue(fieldName, (RangeValue) fieldValue);
                }
                break;

            case OPTION_LIST:
                // If "appendToList" is TRUE, then preserve existing items and add the
                // new fieldValue options to the list.  Otherwise, replace the existing
                // list with this new list of options.
                ArrayList<String> fieldValueList = null;
                if (fieldValue instanceof ArrayList<?>) {
                    fieldValueList = (ArrayList<String>) fieldValue;
                } else if (fieldValue instanceof String) {
                    fieldValueList = new ArrayList<>(1);
                    fieldValueList.add((String) fieldValue);
                }
                if (fieldValueList != null) {
                    OptionList options = getOptionList(fieldName, extras);
                    if (options != null) {
                        ArrayList<OptionItem> fieldItems;
                        // Appending starts from the field's current items; otherwise a new list
                        // replaces them.
                        if (appendToList) {
                            fieldItems = criteria.getOptionItems(fieldName);
                        } else {
                            fieldItems = new ArrayList<>(fieldValueList.size());
                        }

                        for (String itemValue : fieldValueList) {
                            OptionItem item = options.findByValue(itemValue);
                            if (item != null && (!fieldItems.contains(item))) {
                                fieldItems.add(item);
                            }
                        }

                        // If update option list item is not empty, set the new items on criteria bean
                        if (fieldItems.size() > 0) {
                            criteria.setOptionItems(fieldName, fieldItems);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Builds, for each named section, a RelativeLayout with a top margin, an optional header
     * TextView and a ListView below it. View ids are handed out in sequence from baseId, so with
     * baseId 1000 a labelled first section uses 1000, 1001 and 1002 and the next section starts at
     * 1003. Returns lower-cased section names mapped to ListView ids; the map is empty when the
     * container is missing.
     */
    protected HashMap<String, Integer> createSectionViews(ArrayList<Bundle> fieldSectionList, int baseId) {
        HashMap<String, Integer> sectionIds = new HashMap<>();
        ViewGroup root = (ViewGroup) rootView.findViewById(ViewIds.search_sections_container);
        if (root != null) {
            // Removing earlier children keeps repeated calls from stacking duplicate sections.
            root.removeAllViews();
            Resources resources = getResources();
            int textColor = ContextCompat.getColor(getContext(), ColorRes.search_section_text);
            int backgroundColor = ContextCompat.getColor(getContext(), ColorRes.search_section_background);
            int textPadding = (int) resources.getDimension(DimenRes.search_section_padding);
            float fontSize = resources.getDimension(DimenRes.search_section_text_size);
            int spacing = (int) resources.getDimension(DimenRes.search_section_spacing);
            int dividerHeight = (int) resources.getDimension(DimenRes.search_divider_height);
            Drawable dividerDrawable = ContextCompat.getDrawable(getContext(), DrawableIds2.search_divider);

            for (Bundle sectionFields : fieldSectionList) {
                String name = sectionFields.getString("name");
                if (name == null) {
                    continue;
                }
                RelativeLayout sectionLayout = new RelativeLayout(getActivity());
                LinearLayout.LayoutParams sectionLayoutParams = new LinearLayout.LayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT,
                        ViewGroup.MarginLayoutParams.WRAP_CONTENT);
                sectionLayoutParams.setMargins(0, spacing, 0, 0);

                sectionLayout.setLayoutParams(sectionLayoutParams);
                // Fixed ids let other methods find each section's list with findViewById;
                // onSaveInstanceState stores one past the largest list id, and setupViews uses it
                // as baseId when the fragment is recreated.
                sectionLayout.setId(baseId++);
                root.addView(sectionLayout);
                TextView textView = null;

                String label = sectionFields.getString("label");
                if (label != null && label.length() > 0) {
                    textView = new TextView(getActivity());
                    textView.setId(baseId++);
                    textView.setText(label);
                    RelativeLayout.LayoutParams txtParams = new RelativeLayout.LayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT,
                            ViewGroup.MarginLayoutParams.WRAP_CONTENT);
                    textView.setTextColor(textColor);
                    textView.setBackgroundColor(backgroundColor);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                    textView.setPadding(textPadding, textPadding, textPadding, textPadding);
                    textView.setLayoutParams(txtParams);
                    // Views built in code get the app's Calligraphy font applied explicitly.
                    CalligraphyUtils.applyFontToTextView(getActivity(), textView, BaseApplication.getApp().getCalligraphyConfig(), null);
                    sectionLayout.addView(textView);
                }

                ListView listView = new ListView(getActivity());
                listView.setId(baseId++);
                listView.setVerticalScrollBarEnabled(false);
                listView.setHorizontalScrollBarEnabled(false);
                listView.setDivider(dividerDrawable);
                listView.setDividerHeight(dividerHeight);
                listView.setFooterDividersEnabled(false);
                listView.setBackgroundResource(DrawableIds2.search_list_background);
                // A zero cache color hint keeps the list background visible while scrolling.
                listView.setCacheColorHint(0);

                RelativeLayout.LayoutParams listViewParams = new RelativeLayout.LayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT,
                        ViewGroup.MarginLayoutParams.WRAP_CONTENT);
                if (textView != null) {
                    listViewParams.addRule(RelativeLayout.BELOW, textView.getId());
                }
                listView.setLayoutParams(listViewParams);
                sectionLayout.addView(listView);

                // Record list id for section name!
                sectionIds.put(name.toLowerCase(), listView.getId());
            }
        }
        return sectionIds;
    }

    /**
     * Looks up the terms view by resource name at run time, puts the configured URL into the
     * {EULA_LINK} placeholder of the localized terms text, and turns link clicks into a
     * MessageEvent with the terms title. Without a configured URL the view is hidden; without a
     * context nothing happens.
     */
    protected void showEula() {
        if (getContext() != null) {
            final String packageName = getContext().getPackageName();

            Resources resources = getResources();
            int termsResId = resources.getIdentifier("terms_conditions_text_and_link", "id", packageName);
            TextView eulaLink = (TextView) rootView.findViewById(termsResId);

            String eulaUrl = appSettings.getString("EULA");
            if (eulaLink != null) {
                if (eulaUrl != null) {
                    String text = getString(StringIds.terms_conditions_text);
                    text = text.replace("{EULA_LINK}", eulaUrl);

                    CharSequence linkHtml = ViewUtils.linkifyHtml(text, new LinkSpan.OnLinkClickListener() {
                        @Override
                        public void onLinkClicked(String url) {
                            // url here is now the site referenced in the tag!
                            EventBusHelper.postEvent(new MessageEvent(url, StringIds.terms_conditions_title));
                        }
                    });
                    eulaLink.setText(linkHtml);
                    eulaLink.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    // Hide text view if no EULA link is available
                    eulaLink.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Only the save-search button is affected; the search button is not touched.
     */
    protected void setSearchEnabled(boolean enabled) {
        if (saveSearchButton != null) {
            saveSearchButton.setEnabled(enabled);
        }
    }

    /**
     * The base id 1000 is used only when dataChanged is false and the section views are recreated.
     */
    protected void refreshResults(boolean dataChanged) {
        buildSearchRows(dataChanged, 1000);
    }

    /**
     * For each configured section with a known ListView, resolves the section's own condition
     * clauses and shows or hides it; hiding goes through setSectionVisibility, which also resets
     * that section's fields.
     */
    protected void updateSectionVisibility(ArrayList<Bundle> sectionInfoList) {
        // Update section visibility based on current field values
        for (Bundle section : sectionInfoList) {
            String sectionName = section.getString("name");
            if (sectionName == null) {
                continue; // Section name is invalid, skip
            }
            Integer listViewId = listViewIds.get(sectionName.toLowerCase());
            if (listViewId != null) {
                Bundle extras = resolveConditions(section);

                int visibility = extras.getBoolean("isHidden") ? View.GONE : View.VISIBLE;
                setSectionVisibility(listViewId, visibility);
            }
        }
    }

    /**
     * Constructs and populates search criteria rows within their respective section list views.
     * @param dataChanged     True to reuse the existing section views, false to create them.
     * @param baseListViewId  First view id used when creating the section views.
     */
    protected void buildSearchRows(boolean dataChanged, int baseListViewId) {
        // When dataChanged is false the section views are recreated and listViewIds replaced; when
        // true the existing views are reused, the search bar is reset for an empty search and the
        // overlay and search button are shown again.
        ArrayList<Bundle> sectionInfo = getSectionList();
        if (!dataChanged) {
            listViewIds = createSectionViews(sectionInfo, baseListViewId);
        }

        if (dataChanged) {
            if (isEmptySearch()) {
                applySearchItem(false, null);
            }
            if (suggestionOverlay != null) {
                suggestionOverlay.setVisibility(View.VISIBLE);
            }
            if (searchButton != null) {
                searchButton.setVisibility(View.VISIBLE);
            }
        }

        // Field rows, and the criteria updates made while building them, come from the configured
        // mraSearchFieldList.
        ArrayList<Bundle> fieldList = appSettings.getParcelableList("mraSearchFieldList");
        sectionRows = buildSectionRows(fieldList, listViewIds, dataChanged);

        int rowHeight = getResources().getDimensionPixelSize(DimenRes.search_row_height);
        for (int i = 0; i < sectionRows.size(); ++i) {
            int listViewId = sectionRows.keyAt(i);
            ArrayList<SearchCriteriaRow> rows = sectionRows.get(listViewId);
            ListView listView = rootView.findViewById(listViewId);
            listView.setAdapter(new SearchCriteriaAdapter(getActivity(), rows, this));
            listView.invalidate();
            // Each list is sized to show all its rows without scrolling: with 48 px rows, three
            // rows and 1 px dividers it gets 3 * 48 + 2 * 1 = 146 px.
            listView.getLayoutParams().height = (rowHeight * rows.size()) + (listView.getDividerHeight() * (rows.size() - 1));
            // The click listener is set once per ListView and looks rows up by the list's id at
            // click time, so it reads the latest sectionRows after each rebuild.
            if (listView.getOnItemClickListener() == null) {
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        int listId = parent.getId();
                        SearchCriteriaRow row = sectionRows.get(listId).get(position);

                        Bundle bundle = row.getExtras();
                        if (bundle != null) {
                            onRowClicked(listId, view, position, bundle);
                        }
                    }
                });
            }
        }

        // Runs last because hiding a section reads sectionRows to reset its fields.
        updateSectionVisibility(sectionInfo);
    }

    /**
     * Summarises a selection for a row; hidden items are not counted. With none counted it returns
     * the label of the option whose value is empty, or "Any"; with one and no forced count, the
     * first selected item's label; otherwise the count, so three visible items give "3 Selected "
     * with a trailing space.
     */
    protected String formatOptionSummary(List<OptionItem> selectedItems, OptionList optionList, boolean alwaysShowCount) {
        int numSelected = 0;
        if (selectedItems != null) {
            for (OptionItem item : selectedItems) {
                if (!item.isHidden()) {
                    numSelected++;  // Do not count selected items that are hidden
                }
            }
        }

        // Nothing selected: label of the empty option or "Any"; one item: its label; otherwise the count
        String summary = "";
        if (numSelected == 0) {
            if (optionList != null) {
                OptionItem item = optionList.findByValue("");
                if (item != null) {
                    return item.getLabel();
                }
            }
            return "Any";
        } else if (numSelected == 1 && !alwaysShowCount) {
            summary = selectedItems.get(0).getLabel();
        } else {
            summary = String.valueOf(numSelected) + " Selected ";
        }
        return summary;
    }

    /**
     * Shows or hides the RelativeLayout that holds the section's ListView, and acts only when the
     * visibility actually changes. Hiding clears each row field of that section from the criteria
     * and reapplies its default, so a hidden section's fields fall back to their defaults; showing
     * leaves values as they are.
     */
    protected void setSectionVisibility(int listViewId, int visibility) {
        // Update search section visibility based on model class visibility field value
        ViewGroup layout = (ViewGroup) rootView.findViewById(listViewId).getParent();
        if (layout != null && layout.getVisibility() != visibility) {
            layout.setVisibility(visibility);

            if (visibility == View.GONE) {
                // Reset field values for hidden section!
                ArrayList<SearchCriteriaRow> rows = sectionRows.get(listViewId);
                if (rows != null) {
                    for (SearchCriteriaRow row : rows) {
                        // At minimum, as long as field name and type are present, clear the field from
                        // the filter criteria, and apply any default value present in the row extras.
                        Bundle bundle = row.getExtras();
                        String fieldName = bundle.getString("fieldName");
                        String typeString = bundle.getString("fieldType");
                        if (fieldName != null && typeString != null) {
                            SearchFieldType fieldType = SearchFieldType.fromString(typeString);
                            criteria.clearField(fieldName, fieldType);
                            applyDefaultValue(fieldName, fieldType, bundle);
                        }
                    }
                }
            }
        }
    }

    /**
     * Formats a range value for display.
     */
    protected String formatRange(RangeValue range) {
        // Integer.MIN_VALUE and Integer.MAX_VALUE mark an open lower or upper bound. Both open
        // give "Any", an open minimum gives "Less than" with the maximum's label, an open maximum
        // gives "At least" with the minimum's label, equal bounds give a single label, and
        // anything else gives "min - max".
        if (range.getMin() == Integer.MIN_VALUE && range.getMax() == Integer.MAX_VALUE) {
            return "Any";
        }
        if (range.getMin() == Integer.MIN_VALUE) {
            return "Less than " + range.getMaxLabel();
        }
        if (range.getMax() == Integer.MAX_VALUE) {
            return "At least " + range.getMinLabel();
        }
        if (range.getMin() == range.getMax()) {
            return range.getMinLabel();
        }
        return range.getMinLabel() + " - " + range.getMaxLabel();
    }

    /**
     * Focused and unfocused searches show different bar icons; called while setting up the field
     * and after clearing it when suggestions are off.
     */
    protected void updateSearchIcon() {
        // Determine search text drawable based on search focus state
        if (searchEditText != null) {
            int searchDrawableResId = 0;
            if (searchEditText.hasFocus()) {
                searchDrawableResId = DrawableIds2.searchbar_icon_focused;
            } else {
                searchDrawableResId = DrawableIds2.searchbar_icon_default;
            }
            searchEditText.setDrawables(searchDrawableResId, 0, 0, 0);
        }
    }

    /**
     * Starts geocoding for a city or zip search and returns true when it did; the caller must not
     * post then, since onAddressResolved posts with the resolved centre. Nothing happens when a
     * region search is already active or the criteria is bounded. A blank query, or a search type
     * other than REGION_MAP or REGION_LIST, clears the map centre instead and returns false. The
     * query is flagged as an MLS number when it matches the MLS pattern but not the zip code
     * pattern.
     */
    protected boolean resolveRegionSearch(final FilterCriteria criteria) {
        // If active search region is not already set and we have a search query, perform geocoding
        if (!regionSearchActive && !criteria.isBoundedSearch()) {
            String query = criteria.getLocationSearchCityOrZipCode();
            if (!TextUtils.isEmpty(query) && ((criteria.getSearchType() == HomeOptions.SearchType.REGION_MAP) || (criteria.getSearchType() == HomeOptions.SearchType.REGION_LIST))) {
                boolean isMlsNumber = !ListingPatternChecker.matchesZipcodePattern(query) && (ListingPatternChecker.matchesMlsPattern(query));
                geocodeTask = new GeocodeTask(getActivity(), isMlsNumber);
                geocodeTask.setListener(new GeocodeTask.Listener() {
                    @Override
                    public void onGeocoded(List<Address> addresses) {
                        // Pass on the first match, or null when nothing was found
                        Address address = null;
                        if (addresses != null && addresses.size() > 0) {
                            address = addresses.get(0);
                        }
                        onAddressResolved(address, criteria);
                    }
                });
                geocodeTask.execute(query);
                return true;
            } else {
                criteria.setMapCenter(null);
            }
        }
        return false;
    }

    /**
     * The save button is enabled exactly when SavedSearchUtil.isDefaultFilter returns true for the
     * working criteria.
     */
    protected void updateSearchButtonState() {
        setSearchEnabled(SavedSearchUtil.isDefaultFilter(criteria));
    }

    /**
     * Works on a copy of the section or field bundle, leaving the configuration bundle unchanged.
     * A clause matches only when its field condition, user role and search category all match;
     * evaluateCondition always runs first, so its field is registered even when the other checks
     * fail. A match applies the clause's ifEqual bundle, or the clause itself when it has none; a
     * miss applies ifNotEqual when present. For example, a first clause giving isHidden true
     * followed by a second giving isHidden false leaves the item visible.
     */
    protected Bundle resolveConditions(Bundle section) {
        // Start from the section values, then apply the result of each condition clause
        Bundle resolved = new Bundle(section);
        ArrayList<Bundle> conditions = section.getParcelableArrayList("conditionList");
        if (conditions != null) {
            boolean firstResult = true;
            for (Bundle condition : conditions) {
                boolean matches = evaluateCondition(condition) && matchesUserRole(condition) && matchesSearchCategory(condition);

                // Update resolved values for current condition
                Bundle result = null;
                if (matches) {
                    result = condition.getBundle("ifEqual");
                    if (result == null) {
                        result = condition;
                    }
                } else {
                    if (condition.containsKey("ifNotEqual")) {
                        result = condition.getBundle("ifNotEqual");
                    }
                }
                if (result != null) {
                    if (firstResult) {
                        // The first result is copied over as is
                        resolved.putAll(result);
                        firstResult = false;
                    } else {
                        // Later results are merged, combining option lists and default values
                        mergeBundles(result, resolved);
                    }
                }
            }
        }
        return resolved;
    }

    /**
     * Update the row text for the given list view and index, using the field name and type info
     * from the provided extras.  If the field is included in the condition list, then we should
     * refresh the search options UI to update customized options and behaviors.
     *
     * @param extras       Extras bundle containing widget descriptor info.
     * @param newText      New text to display in the row.
     * @param listViewId   Id of the section containing the row.
     * @param position     Position of the row within its parent section.
     */
    protected void updateRowText(Bundle extras, String newText, int listViewId, int position) {
        // The row position is used directly as the child index, which holds because
        // buildSearchRows sizes each list to show all its rows. Row text is rewritten only for
        // spinner, multi-select and date rows.
        ListView sectionView = (ListView) rootView.findViewById(listViewId);
        ArrayList<SearchCriteriaRow> rows = sectionRows.get(listViewId);
        if (rows != null) {
            if (position < rows.size()) {
                SearchCriteriaRow row = rows.get(position);
                switch (row.getRowType()) {
                    case SpinnerRow:
                    case MultiSelectRow:
                    case DateRow:
                        View itemView = sectionView.getChildAt(position);
                        TextView rowText = itemView.findViewById(ViewIds.search_row_value);
                        rowText.setText(newText);
                        break;

                    default:
                        // Do not update text view for other view types
                        break;
                }

                // If the field is included in the condition list, then we should
                // refresh the search options UI to update customized options and
                // behaviors based on the new field value!
                String fieldName = extras.getString("fieldName");
                if (conditionFields.contains(fieldName)) {
                    refreshResults(true);
                }
                // Any row edit marks the criteria as no longer a saved search before the save
                // button state is recomputed.
                criteria.setHomeSpotterSavedSearch(false);
                updateSearchButtonState();
            }
        }
    }

    public FilterCriteria getCriteria() {
        return criteria;
    }


    /**
     * Applies configured values from a resolved field bundle to the working criteria. fieldValue
     * wins over fieldValueList, and either replacement wins over the append keys addFieldValue and
     * addFieldValueList; removal keys are applied afterwards. Option-list selections are then
     * pruned to the values offered by the field's option list from SearchCriteriaFactory, and a
     * hidden field without any option list has its selection emptied.
     */
    protected void applyFieldBundle(String fieldName, SearchFieldType fieldType, Bundle bundle) {
        if (fieldName == null) {
            return;
        }

        // Replace the field value(s) when present in the bundle
        if (bundle.containsKey("fieldValue")) {
            setFieldValue(fieldName, fieldType, bundle.get("fieldValue"), false, bundle);
        } else if (bundle.containsKey("fieldValueList")) {
            setFieldValue(fieldName, fieldType, bundle.get("fieldValueList"), false, bundle);
        }

        // Handle add field value(s) by appending to any existing values (leaving current values unchanged)
        else if (bundle.containsKey("addFieldValue")) {
            setFieldValue(fieldName, fieldType, bundle.get("addFieldValue"), true, bundle);
        } else if (bundle.containsKey("addFieldValueList")) {
            setFieldValue(fieldName, fieldType, bundle.get("addFieldValueList"), true, bundle);
        }

        // Handle remove field value(s) by only removing listed values from the criteria model object
        if (bundle.containsKey("removeFieldValue")) {
            removeFieldValue(fieldName, fieldType, bundle.get("removeFieldValue"));
        } else if (bundle.containsKey("removeFieldValueList")) {
            removeFieldValue(fieldName, fieldType, bundle.get("removeFieldValueList"));
        }

        // Now ensure that the set of OptionItems within the field's option list contains only
        // valid options, otherwise remove the OptionItem from the field!
        List<OptionItem> items = criteria.getOptionItems(fieldName);
        if (fieldType == SearchFieldType.OPTION_LIST && items != null) {
            OptionList newOptions = SearchCriteriaFactory.getOptionList(BrandConfig.getInstance(), fieldName, bundle);

            // If new fieldOptions is null and the field is hidden, clear out any existing
            // field value, since there shouldn't be any values selected for this hidden field.
            boolean hidden = bundle.getBoolean("isHidden");
            if (newOptions == null && hidden) {
                items.clear();
            } else if (newOptions != null) {
                for (Iterator<OptionItem> iterator = items.iterator(); iterator.hasNext();) {
                    OptionItem item = iterator.next();
                    if (!newOptions.containsValue(item.getValue())) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * An option list carried in the bundle, such as one set by a condition clause, wins over the
     * global HomeOptions list for the field.
     */
    protected OptionList getOptionList(String fieldName, Bundle bundle) {
        OptionList optionList = null;
        if (bundle.containsKey("optionList")) {
            optionList = bundle.getParcelable("optionList");
        }
        if (optionList == null) {
            optionList = HomeOptions.getOptions(fieldName);
        }
        return optionList;
    }

    /**
     * Without configured sections a single "Default" section with a "Search Options:" header is
     * used, which also catches fields that name no section.
     */
    protected ArrayList<Bundle> getSectionList() {
        ArrayList<Bundle> sectionInfo = appSettings.getParcelableList("mraSearchFieldSectionList");
        if (sectionInfo == null) {
            sectionInfo = new ArrayList<>(1);
            Bundle section = new Bundle();
            section.putString("name", "Default");
            section.putString("label", "Search Options:");
            sectionInfo.add(section);
        }
        return sectionInfo;
    }

    /**
     * Removes selected items whose value is not offered, in place; with no option list every
     * selection is removed.
     */
    protected void retainValidOptions(ArrayList<OptionItem> selectedItems, OptionList options) {
        if (selectedItems != null) {
            if (options == null) {
                selectedItems.clear();  // No available options, remove any selections!
            }
            else {
                for (Iterator<OptionItem> iterator = selectedItems.iterator(); iterator.hasNext();) {
                    OptionItem item = iterator.next();
                    if (!options.containsValue(item.getValue())) {
                        iterator.remove();
                    }
                }
            }
        }
    }


    /**
     * Flips a checkbox or date toggle row. The new state is the switch's current state inverted,
     * applied to a copy of the criteria; the switch is toggled and the copy kept only when
     * ensureAccountSelected accepts it, so a refused change leaves both unchanged. A checked date
     * toggle sets the date parsed from valueIfChecked and leaves the field alone when parsing
     * fails; an unchecked one clears it.
     */
    protected void onToggleClicked(int listId, View anchor, int which, Bundle extras) {
        String fieldName = extras.getString("fieldName");
        SearchFieldType fieldType = SearchFieldType.fromString(extras.getString("fieldType"));
        SwitchCompat view = anchor.findViewById(ViewIds.search_row_switch);
        boolean checked = !view.isChecked();

        FilterCriteria newCriteria = criteria.copy();

        // Update single checkbox value if type is valid
        if (fieldType == SearchFieldType.CHECKBOX) {
            newCriteria.setBooleanField(fieldName, checked);
            newCriteria.setHomeSpotterSavedSearch(false);
        }
        else if (fieldType == SearchFieldType.DATE) {
            // If toggle frame is checked, then parse value from the string
            // representation, otherwise clear the date criteria value!
            if (checked) {
                String dateString = extras.getString("valueIfChecked");
                Date date = BrandConfig.parseDate(dateString);
                if (date != null) {
                    newCriteria.setDateField(fieldName, date);
                    newCriteria.setHomeSpotterSavedSearch(false);
                }
            }
            else {
                newCriteria.setDateField(fieldName, null);
                newCriteria.setHomeSpotterSavedSearch(false);
            }
        }

        // If updating field value is valid, toggle checkbox state and refresh search results!
        if (ensureAccountSelected(newCriteria)) {
            view.toggle();
            criteria = newCriteria;

            // If the field is included in the condition list, then we should
            // refresh the search options UI to update customized options and
            // behaviors based on the new field value!
            if (conditionFields.contains(fieldName)) {
                refreshResults(true);
            }
        }

        // Reset to defaults if all status toggle switches are OFF!
        if (fieldName != null && fieldName.contains("PropertyStatusToggle")) {
            // This check runs whether or not the change above was accepted. When no field whose
            // name contains "PropertyStatusToggle" remains on, the ones that are on in a fresh
            // FilterCriteria are switched back on and the rows rebuilt, so at least the default
            // statuses stay selected.
            boolean foundEnabledStatus = false;
            for (String statusField : criteria.getBooleanFieldNames()) {
                if (statusField != null && statusField.contains("PropertyStatusToggle") && criteria.isBooleanSet(statusField)) {
                    foundEnabledStatus = true;
                    break;
                }
            }
            // If there are no status switches enabled, restore the default status switches to the current criteria!
            if (!foundEnabledStatus) {
                FilterCriteria filterCriteria = new FilterCriteria();
                for (String statusField : filterCriteria.getBooleanFieldNames()) {
                    if (statusField != null && statusField.contains("PropertyStatusToggle") && filterCriteria.isBooleanSet(statusField)) {
                        criteria.setBooleanField(statusField, true);
                        newCriteria.setHomeSpotterSavedSearch(false);
                    }
                }
                refreshResults(true);
            }
        }
        updateSearchButtonState();
    }

    /**
     * Opens the date picker for a DATE_PICKER row, preselecting the field's current date. All
     * pickers share the "optionFragmentDialog" tag, so restoreDialogState finds whichever one
     * survived a recreation.
     */
    protected void openDatePicker(final int listId, View anchor, final int which,
                                  final Bundle extras) {
        String pickerText = extras.getString("pickerText");
        String fieldName = extras.getString("fieldName");

        DatePickerDialogFragment fragment = new DatePickerDialogFragment();
        if (pickerText != null) {
            // Set title text for dialog instance
            fragment.setDialogTitle(pickerText);
        }
        fragment.onDateChosen(fieldName);
        Date date = criteria.getDate(fieldName);
        if (date != null) {
            fragment.selectDate(date);
        }
        fragment.setDateSelectListener(new DatePickerDialogFragment.DateSelectListener() {
            @Override
            public void onDateSelected(DatePickerDialogFragment dialog, Calendar calendar) {
                applyDateSelection(extras, calendar, listId, which);
            }
        });
        fragment.show(getFragmentManager(), "optionFragmentDialog");
    }

    /**
     * Back is consumed only to leave a focused search field; otherwise it is left to the host.
     */
    @Override
    public boolean onBackPressed() {
        if (isSearchFocused()) {
            clearSearchFocus();
            return true;
        }
        return false;
    }

    /**
     * suggestionsEnabled is set before the criteria because loadInitialCriteria ends in
     * updateSearchState, which reads it. On recreation the criteria comes from the saved parcel
     * and previousCriteria is a copy of it; on a fresh start loadInitialCriteria supplies it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cache app settings obj reference, determine if suggestions are enabled!
        appSettings = BrandConfig.getInstance();
        suggestionsEnabled = !TextUtils.isEmpty(appSettings.getString("searchSuggestionsUrl"));

        if (savedInstanceState != null) {
            criteria = savedInstanceState.getParcelable("com.aldevex.FILTER_CRITERIA");
            previousCriteria = criteria.copy();
        }
        else {
            loadInitialCriteria();
        }

    }

    /**
     * Delivered by the event bus only while the fragment is resumed. Mode 0 applies the event's
     * criteria when present, mode 1 shows the VOW account alert, and other modes are ignored.
     */
    public void onEvent(VowAccountEvent event) {
        FilterCriteria filterCriteria = event.getCriteria();
        int eventId = event.getMode();
        switch (eventId) {
            case 0:
                if (filterCriteria != null) {
                    setCriteria(filterCriteria);
                }
                break;

            case 1:
                showAlertDialog(getString(StringIds.vow_account_title), getString(StringIds.vow_account_message), false);
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBusHelper.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBusHelper.register(this);
    }

    /**
     * Saves the criteria, the last clicked row and its bundle, whether the suggestion list was
     * showing and the drawer state. listViewIdKey is one past the largest section ListView id and
     * at least 1001: ids 1002 and 1005 give 1006, which setupViews uses as the base id for the
     * recreated sections.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putParcelable("com.aldevex.FILTER_CRITERIA", criteria);
        bundle.putInt("listViewId", listViewId);
        bundle.putInt("index", rowIndex);
        bundle.putBundle("searchFieldParams", searchFieldParams);
        bundle.putBoolean("suggestionListVisible", (suggestionList != null) && (suggestionList.getVisibility() == View.VISIBLE));
        bundle.putBoolean("drawerOpen", drawerOpen);

        int listViewKey = 1000;
        if (listViewIds != null) {
            for (Integer id : listViewIds.values()) {
                if (id > listViewKey) {
                    listViewKey = id;
                }
            }
        }
        bundle.putInt("listViewIdKey", listViewKey+1);
    }

    /**
     * Runs on every start, so the EULA link and the save button follow the current configuration
     * and saved-search state.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Show or hide EULA terms link with config setting
        showEula();
        updateSaveButton();
    }

    /**
     * Opens the option picker for an OPTION_PICKER row. Options come from the row bundle, else
     * from MlsManager when MLS switching is on and the field is MlsId, else from HomeOptions. The
     * field's current selection is preselected, or the option list's flagged items when the field
     * has none, and the callback applies the result to this row through applyOptionList.
     */
    protected void openOptionPicker(final int listId, View anchor, final int which, final Bundle extras) {
        String pickerText = extras.getString("pickerText");
        String fieldName = extras.getString("fieldName");
        boolean multiSelect = extras.getBoolean("multipleSelections");

        OptionList optionList = extras.getParcelable("optionList");
        if (optionList == null) {
            // If MLS switching is enabled, and the option field is the MLS ID field,
            // then generate a new OptionList containing the available MLS's to choose from!
            if (appSettings.getBoolean("mraMlsSwitchingEnabled") && "MlsId".equals(fieldName)) {
                optionList = MlsManager.getInstance().getMlsIdOptions(false, true);
            } else {
                optionList = HomeOptions.getOptions(fieldName);
            }
        }

        OptionSelectDialogFragment fragment = new OptionSelectDialogFragment();
        if (pickerText != null) {
            // Set title text for dialog instance
            fragment.setDialogTitle(pickerText);
        }
        fragment.onSetTag(fieldName);
        fragment.setMultiSelect(multiSelect);
        fragment.setOptionList(optionList);

        List<OptionItem> selectedItems = criteria.getOptionItems(fieldName);
        if (selectedItems == null) {
            selectedItems = optionList.getFlaggedItems();
        }
        if (selectedItems != null && !selectedItems.isEmpty()) {
            fragment.setSelectedItems(selectedItems);
        }
        fragment.setListener(new OptionSelectDialogFragment.SelectionListener() {
            @Override
            public void onSelectionChanged(OptionSelectDialogFragment dialog, List<OptionItem> items) {
                applyOptionList(extras, items, listId, which);
            }
        });
        fragment.show(getFragmentManager(), "optionFragmentDialog");
    }

    /**
     * Display the range option picker dialog for the given widget descriptor bundle.
     *
     * @param listId Id of the section containing the row.
     * @param anchor View on which the dialog is being positioned, currently unused.
     * @param which Position of the row within its parent section.
     * @param extras Extras bundle containing widget descriptor info.
     */
    protected void openRangePicker(final int listId, View anchor, final int which,
                                   final Bundle extras) {
        // Minimum choices are offered for MIN_RANGE and MIN_MAX_RANGE and maximum choices for
        // MAX_RANGE and MIN_MAX_RANGE, both from the same option list, with the current range
        // preselected.
        String pickerText = extras.getString("pickerText");
        String fieldName = extras.getString("fieldName");
        SearchFieldType fieldType = SearchFieldType.fromString(extras.getString("fieldType"));
        OptionList optionList = extras.getParcelable("optionList");
        if (optionList == null) {
            optionList = HomeOptions.getOptions(fieldName);
        }

        RangeSelectDialogFragment fragment = new RangeSelectDialogFragment();
        if (pickerText != null) {
            // Set title text for dialog instance
            fragment.setDialogTitle(pickerText);
        }
        fragment.setTitleText(fieldName);
        if (fieldType == SearchFieldType.MIN_RANGE || fieldType == SearchFieldType.MIN_MAX_RANGE) {
            fragment.setMinOptions(optionList);
        }
        if (fieldType == SearchFieldType.MAX_RANGE || fieldType == SearchFieldType.MIN_MAX_RANGE) {
            fragment.setMaxOptions(optionList);
        }
        RangeValue selectedValue = criteria.getRangeValue(fieldName);
        if (selectedValue != null) {
            fragment.setSelectedValue(selectedValue);
        }
        fragment.setSelectionListener(new RangeSelectDialogFragment.OnRangeSelectedListener() {
            @Override
            public void onRangeSelected(RangeSelectDialogFragment dialog, RangeValue range) {
                applyRangeValue(extras, range, listId, which);
            }
        });
        fragment.show(getFragmentManager(), "optionFragmentDialog");
    }

    /**
     * Handle a click on a search criteria row by toggling its value or opening the matching picker.
     *
     * @param listId Id of the section containing the row.
     * @param anchor View on which the dialog is being positioned, currently unused.
     * @param which Position of the row within its parent section.
     * @param extras Extras bundle containing widget descriptor info.
     */
    protected void onRowClicked(final int listId, View anchor, final int which, final Bundle extras) {
        // Fields of unknown type are ignored before anything is recorded. The row's list id,
        // position and bundle are saved before dispatch; widget types other than the four handled
        // below do nothing here.
        SearchFieldType fieldType = SearchFieldType.fromString(extras.getString("fieldType"));
        if (fieldType == SearchFieldType.UNKNOWN) {
            return;
        }

        // Remember the clicked row so that dialog callbacks can be restored
        listViewId = listId;
        rowIndex = which;
        searchFieldParams = extras;
        WidgetType widgetType = WidgetType.getFieldWidgetType(extras.getString("widgetType"), fieldType);
        switch (widgetType) {
            case CHECKBOX:
                onToggleClicked(listId, anchor, which, extras);
                break;

            case DATE_PICKER:
                openDatePicker(listId, anchor, which, extras);
                break;

            case RANGE_PICKER:
                openRangePicker(listId, anchor, which, extras);
                break;

            case OPTION_PICKER:
                openOptionPicker(listId, anchor, which, extras);
                break;
        }
    }

    /**
     * The clear button empties and defocuses the field and shows the overlay. With suggestions on,
     * the search part of the criteria, its property ids, MLS number and MLS id are reset and a
     * search is posted with keepSuggestions set, then the keyboard is hidden; otherwise only the
     * icon is refreshed.
     */
    protected void setupClearButton() {
        searchEditText.setClearButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSearchText(); // Clear contents of the search text field upon clear button click
                suggestionOverlay.setVisibility(View.VISIBLE);
                if (suggestionsEnabled) {
                    // Reset each time search query is cancelled!
                    criteria.resetSearchFully();
                    criteria.getPropertyUids().clear();
                    criteria.setMlsNumber(null);
                    criteria.setMlsId(0);

                    // Restore criteria by performing a new search using the clear filter criteria!
                    postSearchEvent(criteria, null, true);
                    ViewUtils2.hideKeyboard(v);
                } else {
                    updateSearchIcon();  // Ensure search icon is properly set
                }
                trackClearSearch();
            }
        });
    }

    /**
     * Inflates the layout and, when inflation returned a view, wires everything through setupViews
     * before returning it.
     */
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutIds2.fragment_search_criteria, container, false);

        if (rootView != null) {
            setupViews(savedInstanceState);
        }
        return rootView;
    }

    /**
     * Wires the search field. Each query cancels the previous request and starts a new
     * SearchQueryTask unless a suggestion is being applied; clearing the query shows recent
     * searches. The keyboard search action applies the adapter's selected suggestion, or clicks
     * the search button when suggestions are off.
     */
    protected void setupSearchField() {
        searchEditText = rootView.findViewById(ViewIds.search_edit_text);

        if (searchEditText != null) {
            updateSearchIcon();

            // Set query listener
            searchEditText.setQueryListener(new ProgressEditText.QueryListener() {
                @Override
                public void onQueryCleared() {
                    cancelSearchTasks();
                    suggestionAdapter.showRecentSearches();
                }

                @Override
                public void onQuery(String searchText) {
                    if (!selectingSuggestion) {
                        cancelSearchTasks();
                        searchQueryTask = new SearchQueryTask();
                        searchQueryTask.execute(String.valueOf(searchText));
                    }
                }
            });
            searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        // Select the current suggestion, otherwise if suggestions are not
                        // enabled, trigger the search button!
                        if (suggestionsEnabled) {
                            ViewUtils2.hideKeyboard(v);
                            if (suggestionAdapter != null) {
                                MraSearchItem selectedItem = suggestionAdapter.getSelectedItem();
                                // The selected item, possibly null, is stored on the criteria;
                                // only a non-null item resets the search part and is applied.
                                criteria.setSearchItem(selectedItem);
                                if (selectedItem != null) {
                                    criteria.resetSearchFully();
                                    onSuggestionSelected(v, selectedItem);
                                }
                            }
                        } else {
                            if (searchButton != null) {
                                searchButton.performClick();
                            }
                        }
                        return true;
                    }
                    return false;
                }
            });

            // Update suggestion list visibility so that it is only visible when the
            // search bar has focus
            searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!drawerOpen) {
                        if (hasFocus) {
                            Timber.d("Drawer is not ready");
                            focusPending = true;
                        }
                        return;
                    }

                    focusPending = false;

                    // Gaining focus attaches the keyboard listener, shows the overlay and list,
                    // falls back to recent searches when there are no suggestions, resets the
                    // search part of the criteria and the bar, and shows the keyboard. Losing
                    // focus removes the listener, cancels pending callbacks and the request, and
                    // hides the list.
                    if (hasFocus) {
                        suggestionList.getViewTreeObserver().addOnGlobalLayoutListener(
                                keyboardLayoutListener);
                        if (searchButton != null) {
                            searchButton.setVisibility(View.GONE);
                        }
                        suggestionOverlay.setVisibility(View.VISIBLE);

                        // Show the suggestion list while the search bar has focus
                        suggestionList.setVisibility(View.VISIBLE);

                        // If there are no valid suggestions, display the recent search suggestions list!
                        if (suggestionAdapter.getCount() == 0) {
                            suggestionAdapter.showRecentSearches();
                        }
                        // The search part is reset both before and after applySearchItem, so the
                        // criteria ends reset whatever that call changed.
                        criteria.resetSearchFully();
                        applySearchItem(false, null);
                        criteria.resetSearchFully();
                        criteria.getPropertyUids().clear();
                        criteria.setMlsNumber(null);
                        criteria.setMlsId(0);
                        ViewUtils2.showKeyboard(v);
                    } else {
                        suggestionList.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
                        searchEditText.cancelPendingCallbacks();
                        if (searchQueryTask != null) {
                            searchQueryTask.cancel(true);
                        }
                        if (searchButton != null) {
                            searchButton.setVisibility(View.VISIBLE);
                        }
                        suggestionList.setVisibility(View.GONE);
                    }
                }
            });
            String hint = null;
            Resources resources = getResources();
            if (resources != null) {
                // The hint differs for large screens and may contain HTML markup.
                hint = resources.getString(BaseApplication.isLargeScreenEnabled() ? StringIds.search_hint_tablet : StringIds.search_hint);
                if (!TextUtils.isEmpty(hint)) {
                    searchEditText.setHint(Html.fromHtml(hint));
                }
            }
        }
    }

    /**
     * Sets up the reset control. As a ListView it shows one DefaultRow whose click resets the
     * fields; as any other view its click resets them and also posts a SearchEvent with
     * resetCriteria set, which the ListView path does not post.
     */
    protected void setupDefaultRow() {
        // Reset filter text click event setup
        View resetFilter = rootView.findViewById(ViewIds.reset_search_options);
        if (resetFilter != null) {
            if (resetFilter instanceof ListView) {
                ListView resetList = (ListView) resetFilter;
                ArrayList<SearchCriteriaRow> rowList = new ArrayList<>();
                String label = getString(StringIds.reset_search_options);
                rowList.add(new SearchCriteriaRow(label, SearchCriteriaRowType.DefaultRow));
                resetList.setAdapter(new SearchCriteriaAdapter(getActivity(), rowList, SearchCriteriaFragment.this));
                resetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        clearSearchFields(view);
                        trackResetSearch();
                    }
                });
            } else {
                resetFilter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clearSearchFields(v);

                        trackResetSearch();

                        // When criteria object has been reset, ensure that the search results
                        // and map region are updated to reflect the change!
                        EventBusHelper.postEvent(new SearchEvent(criteria, true, false));
                    }
                });
            }
        }
    }

    /**
     * A logged-in user, or a session passing checkAutoLogout, gets the save dialog; saving marks
     * the criteria as a saved search and disables the button. Anyone else gets the sign-in dialog,
     * reusing an existing one found by tag, and the screen is backed out.
     */
    protected void setupSaveButton() {
        saveSearchButton = rootView.findViewById(ViewIds.save_search_button);
        if (saveSearchButton != null) {
            updateSaveButton();
            saveSearchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AgentSession.checkAutoLogout() || LoginSession.isLoggedIn()) {
                        SaveSearchDialogFragment dialog = SaveSearchDialogFragment.newInstance(
                                criteria, "from filter");
                        dialog.setSearchListener(new SaveSearchDialogFragment.SearchSavedListener() {
                            @Override
                            public void onSearchSaved(String searchName) {
                                criteria.setHomeSpotterSavedSearch(true);
                                saveSearchButton.setEnabled(false);
                            }
                        });
                        FragmentTransactions.showDialog(getFragmentManager(), dialog);
                    } else {
                        SignInDialogFragment dialog = (SignInDialogFragment) FragmentTransactions.findFragmentByTag(
                                getFragmentManager(), SignInDialogFragment.TAG);
                        if (dialog == null) {
                            dialog = SignInDialogFragment.newInstance();
                        }
                        FragmentTransactions.showFragment(getFragmentManager(), dialog);
                        // Back out of filter screen to display login dialog
                        if (getActivity() != null) {
                            getActivity().onBackPressed();
                        }
                    }
                }
            });
        }
    }

    @Override
    public String getScreenName() {
        return TAG;
    }

    /**
     * A selected LISTING item only posts a notify event. Otherwise the criteria is persisted and
     * given its defaults, then either geocoding takes over posting or the search is posted here, a
     * CURRENT_LOCATION item being posted with the search and then cleared. Afterwards an active
     * region search on an otherwise empty criteria resets the bar, and analytics are recorded.
     */
    protected void setupSearchButton() {
        searchButton = rootView.findViewById(ViewIds.search_button);
        if (searchButton != null) {
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MraSearchItem searchItem = criteria.getSearchItem();
                    if (searchItem != null && searchItem.getType() == HomeOptions.SearchItem.LISTING) {
                        // Single listing search: only post a notify event
                        postNotifyEvent();
                        return;
                    }

                    // Cache search criteria for next start, unless it is an agent or MLS number search!
                    persistCriteria();

                    // Update criteria first, then trigger the criteria applied event
                    applyDefaults(criteria);

                    // Geocode first when needed; the geocoding task then posts the search itself
                    if (!resolveRegionSearch(criteria)) {
                        // A current location item is passed along with the search and then cleared
                        if (searchItem != null) {
                            HomeOptions.SearchItem type = searchItem.getType();
                            if (type == HomeOptions.SearchItem.CURRENT_LOCATION) {
                                postSearchWithItem(criteria, HomeOptions.SearchItem.CURRENT_LOCATION);
                                criteria.setSearchItem(null);
                            } else {
                                postSearch(criteria);
                            }
                        } else {
                            postSearch(criteria);
                        }
                    }
                    if (regionSearchActive && isEmptySearch()) {
                        applySearchItem(false, null);
                    }

                    HsAnalytics.trackEvent("search", "hit search button", null, "ConductedSearch");
                    HsAnalytics.track(AnalyticsEvent.fromFilters("Connect Search Run", criteria, "search_type", "filtered"));
                }
            });
        }
    }

    /**
     * Uses the criteria persisted in the application object, or a new one reset to defaults. A
     * saved search whose category is exactly "MLS #" loses its category, MLS number and MLS id.
     * Logged-out users get VOW restrictions, and any search type other than LIST or REGION_LIST
     * becomes LAST_MAP. Called from onCreate, before the view exists, so setCriteria only updates
     * state; rows are built later in setupViews.
     */
    protected void loadInitialCriteria() {
        // Restore the previous filter criteria object if it was persisted in the app object
        FilterCriteria savedCriteria = BaseApplication.getApp().getFilterCriteria();
        FilterCriteria initialCriteria = null;
        if (savedCriteria == null) {
            initialCriteria = new FilterCriteria(); // Create new criteria obj with default values!
            initialCriteria.resetToDefaults();
        } else {
            // If the saved criteria is for an MLS# search, then reset it!
            if ("MLS #".equals(savedCriteria.getSearchCategory())) {
                savedCriteria.setSearchCategory(null);
                savedCriteria.setMlsNumber(null);
                savedCriteria.setMlsId(0);
            }
            initialCriteria = savedCriteria;
        }

        // Apply any account instance specific criteria restrictions if no account ID is set!
        if (!LoginSession.isLoggedIn()) {
            initialCriteria.applyVowRestrictions();
        }

        // Reset the search type to last map, unless it is a list or region list search!
        if (initialCriteria.getSearchType() != HomeOptions.SearchType.LIST && initialCriteria.getSearchType() != HomeOptions.SearchType.REGION_LIST) {
            initialCriteria.setSearchType(HomeOptions.SearchType.LAST_MAP);
        }
        setCriteria(initialCriteria);
    }

    @Override
    public int getTabletStyle() {
        return ViewIds.search_criteria_container;
    }

    /**
     * Get references to UI resources and setup UI event handling, then display search options!
     */
    protected void setupViews(Bundle savedInstanceState) {
        // Get the list view id key to restore the views
        int listViewKey = 1000;
        // The saved key continues view numbering above the previous section ids, and a fresh start
        // uses 1000. Rows and the search field are set up before the suggestion list and buttons,
        // and restoreDialogState and updateSearchState run last because they use the search field,
        // suggestion adapter and search button.
        if (savedInstanceState != null) {
            listViewKey = savedInstanceState.getInt("listViewIdKey", 1000);
        }
        buildSearchRows(false, listViewKey);
        setupSearchField();
        boolean isSuggestionListVisible = savedInstanceState != null && savedInstanceState.getBoolean("suggestionListVisible");
        setupSuggestionList(isSuggestionListVisible);

        // Resize the suggestion list with the keyboard when it was visible before
        if (isSuggestionListVisible) {
            suggestionList.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
        }
        setupClearButton();

        // Set up the search and save buttons
        setupSearchButton();
        setupSaveButton();

        // Set up the reset search options row
        setupDefaultRow();

        restoreDialogState(savedInstanceState);
        updateSearchState();
    }

    /**
     * The list starts VISIBLE so it is measured; a one-shot layout listener records listHeight for
     * setListHeight, then removes itself and hides the list unless it was showing before. Item
     * clicks reset the search part of the criteria before applying the suggestion and then refresh
     * the save button.
     */
    protected void setupSuggestionList(boolean show) {
        suggestionOverlay = rootView.findViewById(ViewIds.search_overlay);

        // Initialize suggestion adapter and associate it with the autocomplete list!
        suggestionAdapter = new SearchSuggestionAdapter(getActivity());
        suggestionList = rootView.findViewById(ViewIds.search_suggestion_list);
        if (suggestionList != null) {
            suggestionList.setVisibility(View.VISIBLE);
            suggestionList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    listHeight = suggestionList.getHeight();
                    suggestionList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (!show) {
                        suggestionList.setVisibility(View.GONE);
                    }
                }
            });
            suggestionList.setAdapter(suggestionAdapter);
            suggestionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Hide software keyboard and apply the selected suggestion
                    ViewUtils2.hideKeyboard(view);

                    final MraSearchItem item = (MraSearchItem) parent.getAdapter().getItem(position);
                    if (item != null) {
                        criteria.resetSearchFully();
                        onSuggestionSelected(view, item);
                        updateSearchButtonState();
                    }
                }
            });
        }
    }

    @Override
    public boolean isDismissible() {
        return false;
    }

    /**
     * Fetches suggestions for one query off the main thread, passing the selected MLS id when MLS
     * switching is on. The loading indicator is switched on before and off after; a null result
     * only logs and keeps the current suggestions, while an empty list replaces them.
     */
    class SearchQueryTask extends AsyncTask<String, Void, List<MraSearchItem>> {
        @Override
        protected List<MraSearchItem> doInBackground(String... params) {
            final String query = params[0];

            // Use selected account MLS ID (if any) when performing search suggestions request
            String mlsId = null;
            if (AccountUtils.isMlsSwitchingEnabled()) {
                mlsId = AccountUtils.getSelectedMlsId();
            }
            return MraApiService.getInstance().getSearchSuggestions(query, mlsId);
        }

        @Override
        protected void onPostExecute(List<MraSearchItem> items) {
            searchEditText.setLoading(false);

            // Add returned items to the adapter even if they are empty!
            if (items != null) {
                suggestionAdapter.setSuggestions(items);
            } else { // Log an error if the query failed
                Timber.e("ERROR DOWNLOADING QUERY RESULTS");
            }
        }

        @Override
        protected void onPreExecute() {
            searchEditText.setLoading(true);
        }
    }

    /**
     * Event posted when a search is requested; the "notifyOnly" flag marks events that only
     * notify without carrying search criteria.
     */
    public static class SearchEvent {
        /**
         * An event is either notify-only with no criteria, or carries a criteria with reset and
         * suggestion flags and an optional search item. Of the four constructors, the item form
         * sets resetCriteria and keepSuggestions to false, and the two-flag form leaves item null.
         */
        private FilterCriteria criteria;
        private HomeOptions.SearchItem item;
        private boolean notifyOnly;
        private boolean keepSuggestions;
        private boolean resetCriteria;

        public SearchEvent(boolean notifyOnly) {
            this.notifyOnly = notifyOnly;
        }

        public SearchEvent(FilterCriteria criteria, HomeOptions.SearchItem item) {
            this(criteria, false, false, item);
        }

        public SearchEvent(FilterCriteria criteria, boolean resetCriteria, boolean keepSuggestions) {
            this(criteria, resetCriteria, keepSuggestions, null);
        }

        public SearchEvent(FilterCriteria criteria, boolean resetCriteria, boolean keepSuggestions, HomeOptions.SearchItem item) {
            this.criteria = criteria;
            this.resetCriteria = resetCriteria;
            this.keepSuggestions = keepSuggestions;
            this.item = item;
        }

        public FilterCriteria getCriteria() {
            return criteria;
        }

        public HomeOptions.SearchItem getItem() {
            return item;
        }

        public boolean isNotifyOnly() {
            return notifyOnly;
        }

        public boolean isKeepSuggestions() {
            return keepSuggestions;
        }

        public boolean isResetCriteria() {
            return resetCriteria;
        }
    }
}
