/*
 * Shows a dialog list of MLS entries grouped under header rows, lets the user narrow it with a
 * search field, and reports a tapped entry to a listener. When the activity is created, and only
 * if a location provider was made in onCreate and no request has been made yet, the current
 * position is read, asking for permission if needed. MlsLoadTask then fetches the nearby and
 * grouped lists for that position, or for 0,0 when no position is known. Loaded groups go into the
 * adapter with the nearby group first and are copied into allMls, the unfiltered source. Each
 * change to the search text runs applyFilter, which either restores allMls or starts
 * MlsFilterTask, whose filtered copy displayMls passes to the adapter.
 */
package com.aldevex.fragments;

import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevex.DimenRes;
import com.aldevex.DrawableIds2;
import com.aldevex.LayoutIds2;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.apis.client.MraApiService;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.models.MLS;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.LocationProvider;
import com.aldevex.util.PermissionHelper;
import com.aldevex.util.ViewCache;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SelectMlsFragment extends BaseDialogFragment {

    public static final String TAG = SelectMlsFragment.class.getSimpleName();

    View loadingView, refreshButton;
    EditText searchField;

    /**
     * Full unfiltered list, header rows included; every filter run reads from it, and an empty or
     * wordless search shows it again.
     */
    ArrayList<MLS> allMls;
    MlsListAdapter adapter;
    OnMlsSelectedListener listener;
    /**
     * Set while a load runs and cleared in onPostExecute; the refresh button starts a load only
     * while this is null.
     */
    MlsLoadTask loadTask;
    MlsFilterTask filterTask;

    private LocationProvider locationProvider;
    /**
     * Stops onActivityCreated from asking for the location a second time, since the retained
     * instance sees onActivityCreated again each time its activity is recreated.
     */
    private boolean locationRequested;

    /**
     * Cancels any running load before starting a new one, so two loads never fill the adapter at
     * once; a null location is sent as 0,0.
     */
    private void loadMlsListForLocation(final Location location) {
        TaskUtils.cancelTask(loadTask, true);

        Double lat = 0D;
        Double lng = 0D;
        if (location != null) {
            lat = location.getLatitude();
            lng = location.getLongitude();
        }

        loadTask = new MlsLoadTask();
        loadTask.execute(lat, lng);
    }

    /**
     * Fetches the MLS lists for a latitude and longitude off the main thread, returning a map from
     * group name to entries, or null on failure.
     */
    class MlsLoadTask extends AsyncTask<Double, Void, Map<String, ArrayList<MLS>>> {

        @Override
        protected void onPreExecute() {
            if (loadingView != null) {
                loadingView.setVisibility(View.VISIBLE);
            }

            if (refreshButton != null) {
                refreshButton.setVisibility(View.GONE);
            }
        }

        @Override
        protected Map<String, ArrayList<MLS>> doInBackground(Double... args) {

            // Called with fewer than two values it returns null, which onPostExecute treats as a
            // failed load.
            if (args.length >= 2) {
                return MraApiService.getInstance().getNearbyMlsList(args[0], args[1]);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Map<String, ArrayList<MLS>> results) {
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
            }

            if (results != null) {
                for (Map.Entry<String, ArrayList<MLS>> entry : results.entrySet()) {
                    ArrayList<MLS> mlsList = entry.getValue();
                    // The "_nearby" key, matched in any case, goes to the top of the list under a
                    // "Nearby" header; every other key is appended with the key itself as the
                    // header row, in the map's iteration order.
                    if ("_nearby".equalsIgnoreCase(entry.getKey())) {
                         // add nearby list to beginning
                        mlsList.add(0, new MLS("Nearby"));
                        adapter.addItems(mlsList, true);
                    }else {
                        // prepend a group header item
                        MLS groupItem = new MLS(entry.getKey());
                        mlsList.add(0, groupItem);
                        adapter.addItems(mlsList, false);
                    }

                    // addItems has already copied the entries with addAll, so clearing the fetched
                    // list leaves the displayed rows intact.
                    mlsList.clear();
                }

                // A copy is needed because getItems returns the adapter's own list, which later
                // addItems or setItems calls would change or replace.
                allMls = new ArrayList<MLS>(adapter.getItems());

                // Applies any text typed while the load was still running.
                applyFilter();
            } else {

                // On failure the user sees an alert and the refresh button comes back so the load
                // can be retried.
                showAlertDialog("We spotted an error", "There was a problem loading in the " +
                    "MLS list data. Reload the data to retry loading the MLS list data.", false);

                if (refreshButton != null) {
                    refreshButton.setVisibility(View.VISIBLE);
                }
            }

            loadTask = null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs only once per retained instance, and only when onCreate had an activity to build a
        // provider with.
        if (locationProvider != null && !locationRequested) {
            locationProvider = new LocationProvider(getActivity());
            try {
                locationRequested = true;
                Location location = locationProvider.getCurrentLocation();
                loadMlsListForLocation(location);
            } catch (PermissionDeniedException e) {
                // Request code 0 is the code onRequestPermissionsResult checks before reloading
                // the list.
                PermissionHelper.requestPermissionsWithRationale(this, getString(StringIds.location_permission_rationale), 0, e.getNeededPermissions());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the loaded list, the tasks and the listener across activity recreation.
        setRetainInstance(true);

        if (getActivity() != null) {
            locationProvider = new LocationProvider(getActivity());
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Location location = null;
        // Any granted result tries to read the location; if reading still fails or everything was
        // denied, location stays null and the list is reloaded for 0,0.
        if (requestCode == 0) {
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_GRANTED) {
                    try {
                        if (locationProvider != null) {
                            location = locationProvider.getCurrentLocation();
                        }
                    } catch (PermissionDeniedException e) {
                    }
                }
            }

            loadMlsListForLocation(location); // Refresh the list
        }
    }

    @Override
    public int getTitleResId() {
        return 0;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(LayoutIds2.select_mls_fragment, container, false);

        if (rootView != null) {

            // Empty on a first creation; on a retained instance the list loaded earlier is reused.
            if (allMls == null) {
                allMls = new ArrayList<MLS>();
            }

            // Provide a loading view while waiting for call to finish
            loadingView = rootView.findViewById(ViewIds.loading_view);

            refreshButton = rootView.findViewById(ViewIds.refresh_button);
            if (refreshButton != null) {
                refreshButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Retries only when no load is running, and always without a location,
                        // unlike loadMlsListForLocation.
                        if (loadTask == null) {
                            loadTask = new MlsLoadTask();
                            // Retry without a location
                            loadTask.execute(0D, 0D);
                        }
                    }
                });
            }

            ListView list = (ListView) rootView.findViewById(android.R.id.list);
            if (list != null) {
                adapter = new MlsListAdapter(inflater);
                adapter.setItems(allMls);
                list.setAdapter(adapter);
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (listener != null) {
                            // Only type 2 rows, the regular entries, are passed to the listener;
                            // taps on header rows are ignored.
                            int type = adapter.getItemViewType(position);
                            if (type == 2) {
                                MLS mls = (MLS)adapter.getItem(position);
                                listener.onMlsSelected(mls);
                            }
                        }
                    }
                });
            }

            searchField = (EditText)rootView.findViewById(ViewIds.search_field);
            if (searchField != null) {
                // Puts a listener on search field for filtering
                searchField.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                        // Do nothing
                    }
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // Do nothing
                    }
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        applyFilter();
                    }
                });
            }

            TextView titleView = (TextView)rootView.findViewById(ViewIds.title);
            // The title shows only when the arguments carry "showTitle" set to true; otherwise it
            // is hidden.
            if (getArguments() != null && getArguments().containsKey("showTitle")) {
                if (getArguments().getBoolean("showTitle")) {
                    titleView.setVisibility(View.VISIBLE);
                } else {
                    titleView.setVisibility(View.GONE);
                }
            } else {
                // No title unless requested in the arguments
                titleView.setVisibility(View.GONE);
            }
        }

        return rootView;
    }

    /**
     * Picks between the full list and a background filter run, based on the current search text.
     */
    protected void applyFilter() {
        String filter = searchField != null ? searchField.getText().toString() : "";
        // Text with no word character, such as "  " or "--", counts as no filter; "Oak" is
        // lowercased to "oak" before filtering.
        if (!TextUtils.isEmpty(filter) && filter.matches(".*\\w.*")) {

            // A filter still running is cancelled so an older result cannot overwrite a newer one.
            if (filterTask != null) {
                filterTask.cancel(true);
            }

            filterTask = new MlsFilterTask(allMls);
            filterTask.execute(filter.toLowerCase());
        } else {
            adapter.setItems(allMls);
        }
    }

    /**
     * Builds a filtered copy of the list off the main thread, keeping header rows only for groups
     * that still have matches.
     */
    class MlsFilterTask extends AsyncTask<String, Void, List<MLS>> {

        /**
         * The list the task reads from; applyFilter passes allMls.
         */
        private List<MLS> source;

        public MlsFilterTask(List<MLS> source) {
            this.source = source;
        }

        protected List<MLS> doInBackground(String... args) {

            List<MLS> results = new LinkedList<MLS>();

            // Used to work out including 'group' indicator items
            Set<String> groups = new HashSet<String>();

            if (source != null) {
                for (MLS mls : source) {
                    String criteria = mls.getMlsName();
                    int mlsId = mls.getMlsId();

                    // Group labels are always kept; entries must match the filter
                    if (mlsId == -1 || (!mls.isNearby() && criteria != null && criteria.toLowerCase().contains(args[0]))) {
                        results.add(mls);

                        // Keep track of groups that have matching entries
                        if (mlsId != -1) {
                            // Records the label of each matching entry so the pass below can tell
                            // which headers still have entries under them.
                            groups.add(mls.getLabel());
                        }
                    }
                }

                // If group items remain but have no items, they get removed
                List<MLS> groupResults = new LinkedList<MLS>(results);
                for (MLS item : results) {
                    if (item.getMlsId() == -1 && !groups.contains(item.getLabel())) {
                        groupResults.remove(item);
                    }
                }
                return groupResults;
            }

            // With a null source the result is an empty list.
            return results;
        }

        @Override
        protected void onPostExecute(List<MLS> results) {
            displayMls(results);
            filterTask = null;
        }

        /**
         * Clears the reference when the task is cancelled so that a finished or stopped task is
         * not kept.
         */
        protected void onCancelled() {
            filterTask = null;
        }
    }

    protected void displayMls(List<MLS> mlsList) {
        // Add the results to the adapter for display
        adapter.setItems(mlsList);
    }

    public void setOnMlsSelectedListener(OnMlsSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the entry the user tapped in the list.
     */
    public static interface OnMlsSelectedListener {
        public void onMlsSelected(MLS mls);
    }

    /**
     * Backs the list view with three row kinds: group headers, the featured header, and MLS
     * entries.
     */
    class MlsListAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private ArrayList<MLS> items;
        private int iconPadding;

        public MlsListAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
            items = new ArrayList<MLS>();
            // Read once here and used as the gap between an entry's icon and its text.
            iconPadding = getResources().getDimensionPixelSize(DimenRes.mls_icon_padding);
        }

        public void addItems(List<MLS> mlsList, boolean atTop) {
            if (atTop) {
                // Inserts at index 0 so the nearby group sits above groups that are already
                // present.
                items.addAll(0, mlsList);
            } else {
                items.addAll(mlsList);
            }

            notifyDataSetChanged();
        }

        public List<MLS> getItems() {
            return items;
        }

        public void setItems(List<MLS> mlsList) {
            // Copies the list so that later changes to the caller's list, such as allMls, do not
            // reach the adapter.
            items = new ArrayList<MLS>(mlsList);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // Declaring all three types lets the ListView hand getView a recycled view only when
            // it comes from a row of the same layout.
            return 3; // This includes all possible item types
        }

        @Override
        public int getItemViewType(int position) {
            MLS mls = items.get(position);
            // A row with id -1 is a header; it is type 1 when it is nearby, which gives it the
            // featured layout, and type 0 otherwise.
            if (mls != null && mls.getMlsId() == -1) {

                // Group title items are type 0, or type 1 when featured
                return mls.isNearby() ? 1 : 0;
            }

            // Regular MLS entries are type 2
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            MLS mls = items.get(position);
            final int viewType = getItemViewType(position);

            // A new view is inflated only when nothing is recycled; a recycled view already has
            // the layout for this type.
            if (view == null) {
                switch (viewType) {

                    case 0:
                        view = inflater.inflate(LayoutIds2.mls_list_group_header, parent, false);
                        break;

                    case 1:
                        view = inflater.inflate(LayoutIds2.mls_list_featured_header, parent, false);
                        break;

                    case 2:
                        view = inflater.inflate(LayoutIds2.mls_list_item, parent, false);
                        break;
                }
            }

            // All three layouts are looked up for their text1 label; if it is missing the row is
            // returned unchanged.
            TextView label = (TextView)ViewCache.findCachedView(view, android.R.id.text1);
            if (label != null) {

                if (viewType == 0) {
                    label.setText(mls.getLabel());
                } else if(viewType == 1) {
                    label.setText(mls.getLabel());
                } else if (viewType == 2) {
                    // Only nearby entries get the icon; a resource id of 0 removes any icon left
                    // on a recycled row.
                    label.setCompoundDrawablesWithIntrinsicBounds(mls.isNearby() ? DrawableIds2.mls_item_icon : 0, 0, 0, 0);
                    label.setCompoundDrawablePadding(iconPadding);
                    label.setText(mls.getMlsName());
                }
            }

            return view;
        }
    }

    @Override
    public String getScreenName() {
        return TAG;
    }
}
