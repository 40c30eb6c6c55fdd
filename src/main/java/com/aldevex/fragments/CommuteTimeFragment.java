/*
 * Shows a dialog where the user manages saved commute locations, switching between a list of them,
 * an add form and a list of address choices by showing one container at a time through setState.
 * The find button checks the two text fields, then runs a GeocodeTask whose results come back to
 * onGeocoded. One result, or a choice the user picks from several, goes to useAddress, which
 * checks it against the configured market region and saves it through the adapter as a new
 * CommuteTime. The current state and any address choices are written to the saved instance state
 * and read back when the view is rebuilt. Unless pick mode is on, onPause sends the pending
 * commute requests.
 */
package com.aldevex.fragments;

import android.content.res.Resources;
import android.location.Address;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import androidx.lifecycle.LifecycleCoroutineScope;
import androidx.lifecycle.LifecycleKt;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.DimenRes;
import com.aldevex.LayoutIds2;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.activities.ListingDetailsActionActivity;
import com.aldevex.activities.MapActivity;
import com.aldevex.adapters.AddressChoiceAdapter;
import com.aldevex.adapters.CommuteTimeAdapter;
import com.aldevex.adapters.DividerItemDecoration;
import com.aldevex.adapters.WrapLinearLayoutManager;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.commute.CommuteTimeManager;
import com.aldevex.commute.models.CommuteTime;
import com.aldevex.config.BrandConfig;
import com.aldevex.search.CoordinateRegion;
import com.aldevex.tasks.GeocodeTask;
import com.aldevex.util.ViewUtils2;
import com.aldevex.widgets.ProgressButton;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Pick mode is passed to the adapter, makes saved entries inactive, and stops onPause from sending
 * pending requests.
 */
public class CommuteTimeFragment extends BaseDialogFragment implements CommuteTimeAdapter.CommuteTimeCallbacks, GeocodeTask.Listener {
    public static final String TAG = CommuteTimeFragment.class.getSimpleName();
    protected CommuteTimeAdapter locationAdapter;
    private View listView;
    private View addView;
    private View emptyView;
    private View chooseView;
    /**
     * The current screen mode, assigned only by setState; back handling and saved instance state
     * both read it.
     */
    private State state;
    private boolean pickMode = false;
    /**
     * When set, the close button hands the dialog to this listener instead of dismissing it
     * directly.
     */
    protected CommuteTimeCloseListener listener;

    public interface CommuteTimeCloseListener {
        void onClose(BaseDialogFragment popup);
    }

    public static CommuteTimeFragment createInstance() {
        return createInstanceWithOptions(false, null);
    }

    /**
     * The arguments bundle stays empty; pick mode and listener go into instance fields, not into
     * the bundle.
     */
    public static CommuteTimeFragment createInstanceWithOptions(boolean pickMode, CommuteTimeCloseListener listener) {
        CommuteTimeFragment frag = new CommuteTimeFragment();

        Bundle args = new Bundle();
        frag.setArguments(args);

        frag.setListener(listener);
        frag.setPickMode(pickMode);

        return frag;
    }

    /**
     * List shows either the list container or the empty container, depending on how many items the
     * adapter holds.
     */
    public static enum State {
        Add,
        Choose,
        List
    }

    @Override
    public String getScreenName() {
        return TAG;
    }

    @Override
    public int getPhoneStyle() {
        return -9999;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(LayoutIds2.ZIP_LOCATION, container, false);

        if (rootView != null) {
            // The activity's lifecycle scope is handed to the adapter along with pick mode and
            // this fragment as its callbacks.
            LifecycleCoroutineScope scope = LifecycleOwnerKt.getLifecycleScope(getActivity());

            locationAdapter = new CommuteTimeAdapter(getActivity(), pickMode, this, scope);

            RecyclerView recList = (RecyclerView) rootView.findViewById(ViewIds.COMMUTE_RECYCLER_VIEW);
            if (recList != null) {
                recList.setAdapter(locationAdapter);

                recList.setLayoutManager(new WrapLinearLayoutManager(getActivity()));

                recList.addItemDecoration(new DividerItemDecoration(getActivity()));
            }

            emptyView = rootView.findViewById(ViewIds.COMMUTE_EMPTY_VIEW_CONTAINER);
            listView = rootView.findViewById(ViewIds.COMMUTE_LIST_VIEW_CONTAINER);
            addView = rootView.findViewById(ViewIds.COMMUTE_ADD_VIEW_CONTAINER);
            chooseView = rootView.findViewById(ViewIds.COMMUTE_CHOOSE_VIEW_CONTAINER);

            BrandConfig config = BrandConfig.getInstance();

            // Each attribution view is shown only when its brand config flag is true, and is
            // otherwise removed from layout.
            View poweredByInrix = rootView.findViewById(ViewIds.POWERED_BY_INRIX);
            if (poweredByInrix != null) {
                poweredByInrix.setVisibility(config.getBoolean("mraEnableCommuteTimeInrix") ? View.VISIBLE : View.GONE);
            }

            View poweredByWalkScore = rootView.findViewById(ViewIds.POWERED_BY_WALKSCORE);
            if (poweredByWalkScore != null) {
                poweredByWalkScore.setVisibility(config.getBoolean("mraEnableCommuteTimeWalkScore") ? View.VISIBLE : View.GONE);
            }

            View addButton = rootView.findViewById(ViewIds.COMMUTE_ADD_BUTTON);
            if (addButton != null) {
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setState(State.Add);
                    }
                });
            }

            View closeButton = rootView.findViewById(ViewIds.COMMUTE_CLOSE_BUTTON);
            if (closeButton != null) {
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onClose(CommuteTimeFragment.this);
                        } else {
                            dismissDialog();
                        }
                    }
                });
            }

            View findButton = rootView.findViewById(ViewIds.COMMUTE_FIND_BUTTON);
            if (findButton != null) {
                findButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // validateInput shows its own error and returns null on missing input, so
                        // geocoding starts only when both fields are filled.
                        String search = validateInput();
                        if (search != null) {
                            findLocation(search);
                        }
                    }
                });
            }

            // A fresh view starts in List; on recreation the state comes from the name stored in
            // onSaveInstanceState.
            State newState = State.List;

            if (savedInstanceState != null) {
                newState = State.valueOf(savedInstanceState.getString("state"));

                // The choice list is rebuilt before setState runs, so a restored Choose state
                // shows the earlier geocode results.
                ArrayList<Address> results = savedInstanceState.getParcelableArrayList("possibleLocations");
                if (results != null) {
                    showChoices(results);
                }
            }

            setState(newState);
        }

        return rootView;
    }

    public void setListener(CommuteTimeCloseListener listener) {
        this.listener = listener;
    }

    public void setPickMode(boolean pickMode) {
        this.pickMode = pickMode;
    }
    /**
     * The id is not used; any details request opens the add form.
     */
    @Override
    public void onItemDetailsRequested(int commuteTimeId) {
        // show Add form
        setState(State.Add);
    }

    @Override
    public int getTitleResId() {
        return StringIds.COMMUTE_TIME_TITLE;
    }

    /**
     * Each call replaces the choice list's adapter, and tapping a row sends that address to
     * useAddress.
     */
    void showChoices(List<Address> results) {
        RecyclerView recyclerView = (RecyclerView) chooseView.findViewById(ViewIds.COMMUTE_CHOOSE_LIST);

        AddressChoiceAdapter adapter = new AddressChoiceAdapter(results, new AddressChoiceAdapter.OnAddressSelectedListener() {
            @Override
            public void onAddressSelected(Address address) {
                useAddress(address);
            }
        }, getActivity());

        recyclerView.setAdapter(adapter);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
    }

    @Override
    public void onItemRemoved(int numLocations, boolean empty) {
        // The state changes only when the last item is removed, so the empty container replaces
        // the hidden list.
        if (empty) {
            setState(State.List);
        }
    }

    @Override
    public void onGeocoded(List<Address> addresses) {
        // Loading is cleared first so the find button recovers on every outcome. With no results,
        // or null, an error shows; one result is used at once; two or more switch to Choose.
        setLoading(false);

        if (addresses != null && addresses.size() > 0) {
            if (addresses.size() > 1) {
                setState(State.Choose);

                showChoices(addresses);
            } else {
                useAddress(addresses.get(0));
            }

        } else {
            showErrorMessage("We weren't able to find that location. Please check spelling or possibly more specific with your location name", false);
        }
    }

    private void clearText(int id) {
        if (addView != null) {
            EditText textbox = (EditText) addView.findViewById(id);
            if (textbox != null) {
                textbox.setText("");
            }
        }
    }

    /**
     * Returns null when the add form or the field is missing; callers use TextUtils.isEmpty, which
     * treats null like an empty string.
     */
    private String getInputText(int id) {
        if (addView != null) {
            EditText textbox = (EditText) addView.findViewById(id);
            if (textbox != null) {
                return textbox.getText().toString();
            }
        }

        return null;
    }

    /**
     * With no market region in the brand config, nothing is saved and no message is shown. The
     * label is the geocoder's feature name, or the typed search text when that name is empty.
     */
    void useAddress(Address address) {
        // check if in market area
        BrandConfig config = BrandConfig.getInstance();
        CoordinateRegion region = config.getCoordinateRegion("mraMarketDefaultRegion");

        if (region != null) {
            String requestedLabel = address.getFeatureName();
            if (TextUtils.isEmpty(requestedLabel)) {
                requestedLabel = getInputText(ViewIds.COMMUTE_FIND_INPUT);
            }

            double latitude = address.getLatitude();
            double longitude = address.getLongitude();

            if (region.contains(latitude, longitude)) {
                // save and refresh
                saveLocation(getInputText(ViewIds.COMMUTE_NAME_INPUT), requestedLabel, latitude, longitude);

                setState(State.List);

                // Both fields are cleared only after a successful save, so input that was rejected
                // stays in place for the user to correct.
                clearText(ViewIds.COMMUTE_FIND_INPUT);
                clearText(ViewIds.COMMUTE_NAME_INPUT);
            } else {
                showErrorMessage(requestedLabel
                        + " is outside the market area. Please check spelling or try being more specific with your location name such as adding a city or region", false);
            }
        }
    }

    /**
     * Each call builds a new entry with a random UUID and adds it through the adapter; entries
     * saved in pick mode are inactive.
     */
    void saveLocation(String label, String address, double latitude, double longitude) {
        if (locationAdapter != null) {
            CommuteTime commuteTime = new CommuteTime();
            commuteTime.setId(UUID.randomUUID());
            commuteTime.setName(label);
            commuteTime.setAddress(address);
            commuteTime.setLatitude(latitude);
            commuteTime.setLongitude(longitude);
            commuteTime.setActive(!pickMode);

            locationAdapter.addTime(commuteTime);

            // Record which screen the commute location was added from.
            String context = null;
            if(getActivity() != null) {
                if (getActivity() instanceof MapActivity) {
                    context = "from map";

                } else if (getActivity() instanceof ListingDetailsActionActivity) {
                    context = "from ldp";
                }
            }

            HsAnalytics.trackEvent("commute time", "add commute location", context);
        }
    }

    /**
     * The adapter count is read on every call, so List shows the list only when it has items. For
     * example, List with zero items shows the empty container and hides the others.
     */
    void setState(State newState) {
        int numLocations = locationAdapter.getItemCount();
        boolean empty = numLocations == 0;

        if (listView != null) {
            ViewUtils2.refresh(listView);

            listView.setVisibility(newState == State.List && !empty ? View.VISIBLE : View.GONE);
        }

        if (emptyView != null) {
            emptyView.setVisibility(newState == State.List && empty ? View.VISIBLE : View.GONE);
        }

        if (addView != null) {
            addView.setVisibility(newState == State.Add ? View.VISIBLE : View.GONE);
        }

        if (chooseView != null) {
            chooseView.setVisibility(newState == State.Choose ? View.VISIBLE : View.GONE);
        }

        state = newState;
    }

    /**
     * Loading puts a message on the find button; clearing it only turns the loading flag off.
     */
    void setLoading(boolean loading) {
        if (addView != null) {
            ProgressButton btnFind = (ProgressButton) addView.findViewById(ViewIds.COMMUTE_FIND_BUTTON);
            if (btnFind != null) {
                if (loading) {
                    btnFind.setLoadingState(true, "Finding location now...");
                    ViewUtils2.refresh(btnFind);
                } else {
                    btnFind.setIsLoading(false);
                }
            }
        }
    }

    void findLocation(String search) {
        // Nothing happens when the fragment has no activity. Otherwise the task reports back to
        // onGeocoded, which ends the loading state.
        if (getActivity() != null) {
            setLoading(true);

            GeocodeTask task = new GeocodeTask(getActivity(), false);
            task.setListener(this);

            task.execute(search);
        }
    }

    String validateInput() {
        // The search text is checked before the name, so only the first missing field is reported.
        String search = getInputText(ViewIds.COMMUTE_FIND_INPUT);

        if (TextUtils.isEmpty(search)) {
            showErrorMessage("Please enter an address", false);

            return null;
        } else if (TextUtils.isEmpty(getInputText(ViewIds.COMMUTE_NAME_INPUT))) {
            showErrorMessage("Please enter a name for this commute", false);

            return null;
        }

        return search;
    }

    @Override
    public boolean onBackPressed() {
        // Back goes from Choose to Add and from Add to List; in List it returns false, so the back
        // press is not consumed.
        switch (state) {
            case Add:
                setState(State.List);
                return true;
            case Choose:
                setState(State.Add);
                return true;
        }

        return false;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pick mode skips this, so no pending requests are sent.
        if(!pickMode) {
            // Flag pending commute times and send the pending requests.
            CommuteTimeManager.getInstance().updatePendingFlag();
            CommuteTimeManager.getInstance().sendPendingRequests(LifecycleKt.getCoroutineScope(getActivity().getLifecycle()));
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // override width behavior
        Window window = null;
        if (getDialog() != null) {
            window = getDialog().getWindow();
        }

        if (window != null) {
            Resources resources = getResources();
            // The dialog width is the smaller of the maximum-width dimension and 95% of screen
            // width, and the height is kept. For a 1080px screen that is 1026px, or 600px if the
            // dimension is 600px.
            int maxWidth = resources.getDimensionPixelSize(DimenRes.MAXIMUM_WIDTH);
            int widthFive = (int)(resources.getDisplayMetrics().widthPixels * 0.95);
            window.setLayout(Math.min(maxWidth, widthFive), window.getAttributes().height);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // createContentView reads this name back through State.valueOf.
        outState.putString("state", state.name());

        RecyclerView recyclerView = (RecyclerView) chooseView.findViewById(ViewIds.COMMUTE_CHOOSE_LIST);
        AddressChoiceAdapter adapter = (AddressChoiceAdapter) recyclerView.getAdapter();
        // The adapter is null if showChoices never ran. The addresses are copied into an ArrayList
        // because putParcelableArrayList takes that type.
        if (adapter != null) {
            List<Address> savedAddresses = adapter.getAddresses();
            ArrayList<Address> myArray = new ArrayList<Address>(savedAddresses);
            outState.putParcelableArrayList("possibleLocations", myArray);
        }
    }
}
