/*
 * Searches an agent roster in a dialog and opens the details of an agent posted on the event bus.
 * Queries typed into the progress search box run as a background SearchTask whose results fill the
 * RosterAgentAdapter and toggle an empty-state view. Only one task is held in searchTask, and a
 * new query cancels the previous one. The initialListEmpty flag, read from brand config, decides
 * whether a default unfiltered list loads when the screen opens or after the query is cleared.
 * Query and task state are saved across recreation, and the search restarts if it was running or
 * had results.
 */
package com.aldevex.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.LayoutIds2;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.adapters.RosterAgentAdapter;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.EventBusHelper;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.AgentSearchService;
import com.aldevex.models.RosterAgent;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.widgets.ProgressEditText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AgentSearchFragment extends BaseDialogFragment {
    public static final String TAG = AgentSearchFragment.class.getSimpleName();
    protected RosterAgentAdapter adapter;
    protected SearchTask searchTask;
    /**
     * The last query sent, used to skip repeated queries and to rerun the search after recreation.
     */
    protected String lastSearch;
    /**
     * When true, startSearch does nothing, so no default list loads; it is set to true after any
     * successful search and read again from config by resetSearch.
     */
    protected boolean initialListEmpty = BrandConfig.getInstance().getBoolean("mraEmptyInitialAgentList");

    // widgets
    protected ProgressEditText searchBox;
    protected TextView emptyView;

    /**
     * Stops any running search and its spinner; the search box must already be inflated.
     */
    private void cancelSearch() {
        if (searchTask != null) {
            searchTask.cancel(true);
            searchTask = null;
        }

        searchBox.setLoading(false);
    }

    /**
     * Loads the default list, since a task run with no parameter searches for an empty string.
     * Example: with the config flag false, the screen opens, this runs once, the list fills and
     * the flag turns true, so a second call does nothing until resetSearch reads the config again.
     */
    private void startSearch () {
        if (!initialListEmpty) {
            TaskUtils.cancelTask(searchTask, true);
            searchTask = new SearchTask();
            searchTask.execute();
        }
    }

    class SearchTask extends AsyncTask<String, Void, Exception> {
        List<RosterAgent> agents = new ArrayList<>();

        @Override
        protected Exception doInBackground(String... params) {
            try {
                AgentSearchService searchService = new AgentSearchService();
                // A missing query parameter means an empty search string, which is how startSearch
                // runs it.
                agents = searchService.searchAgents(params.length > 0 ? params[0] : "");
                return null;
            }
            catch (AldeVexException | IOException e) {
                // Service and I/O errors are returned rather than thrown, so onPostExecute can
                // report them on the main thread.
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception error) {
            if (searchBox != null) {
                searchBox.setLoading(false);
            }

            if (error == null) {
                if (adapter != null) {
                    adapter.setAgents(agents);
                }

                // An empty or null result shows the empty-state text.
                setEmptyViewVisible(agents == null || agents.size() == 0);

                // Marks that a list has been loaded, which stops later startSearch calls from
                // replacing it.
                initialListEmpty = true;
                HsAnalytics.trackEvent("agent roster", "search agent roster");
            }
            else {
                showErrorMessage(error.getMessage(), false);
            }
        }

        @Override
        protected void onPreExecute() {
            if (searchBox != null) {
                searchBox.setLoading(true);
            }
        }
    }

    public static AgentSearchFragment newInstance() {
        AgentSearchFragment fragment = new AgentSearchFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getPhoneStyle() {
        return ViewIds.agentSearchPhoneStyle;
    }

    @Override
    public int getTitleResId() {
        return StringIds.agentSearchLayout;
    }

    /**
     * Clears the list and the query, then reads the config flag again so the default list can load
     * when the flag is false.
     */
    protected void resetSearch() {
        adapter.clearAgents();
        lastSearch = null;
        setEmptyViewVisible(false);

        initialListEmpty = BrandConfig.getInstance().getBoolean("mraEmptyInitialAgentList");
        startSearch();
    }

    protected void setEmptyViewVisible(boolean visible) {
        if (emptyView != null) {
            emptyView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new RosterAgentAdapter(getActivity());
        if (savedInstanceState != null) {
            lastSearch = savedInstanceState.getString("lastSearch");
        }
    }

    /**
     * Delivered by the event bus only while registered, which is between onResume and onPause.
     */
    public void onEvent(RosterAgent agent) {
        AgentDetailsFragment agentDetailsFragment = AgentDetailsFragment.newInstance(agent);
        FragmentTransactions.showFragment(getFragmentManager(), agentDetailsFragment);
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (adapter != null) {
            outState.putInt("agentCount", adapter.getAgents().size());
        }
        if (searchBox != null) {
            outState.putString("lastSearch", searchBox.getText().toString());
        }
        // Saves the agent count, the current box text and the value TaskUtils.cancelTask returns
        // when called with false; createContentView reads that value back as whether a search was
        // running.
        outState.putBoolean("isSearching", TaskUtils.cancelTask(searchTask, false));
    }

    @Override
    public void onStart() {
        super.onStart();

        if (getActivity() != null) {
            // The window resizes for the keyboard while this screen is started, and onStop
            // switches it back to pan mode.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        // Reruns a cancelled search with the last query, or with an empty string if there was
        // none.
        if (searchTask != null && searchTask.isCancelled()) {
            searchTask = new SearchTask();
            searchTask.execute(lastSearch != null ? lastSearch : "");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        TaskUtils.cancelTask(searchTask, true);

        if (getActivity() != null) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds2.fragmentAgentSearch, container, false);
        if (view != null) {
            emptyView = (TextView)view.findViewById(ViewIds.searchEmptyText);

            searchBox = (ProgressEditText)view.findViewById(ViewIds.searchBox);
            searchBox.setQueryListener(new ProgressEditText.QueryListener() {
                @Override
                public void onQueryCleared() {
                    // Clearing the box stops the running search, and the default list reloads only
                    // if a query had been made before.
                    cancelSearch();
                    if (!TextUtils.isEmpty(lastSearch)) {
                        // reset the search so that the default list can be repopulated.
                        resetSearch();
                    }
                }

                @Override
                public void onQuery(String query) {
                    // Ignores empty text and a query equal to the previous one, so typing the same
                    // text again sends no new request.
                    if (!TextUtils.isEmpty(query) && !query.equals(lastSearch)) {
                        lastSearch = query;
                        cancelSearch();

                        searchTask = new SearchTask();
                        searchTask.execute(query);
                    }
                }
            });

            RecyclerView agentList = (RecyclerView)view.findViewById(ViewIds.agentList);
            agentList.setLayoutManager(new LinearLayoutManager(getActivity()));
            agentList.setAdapter(adapter);

            // On first creation the default list loads. On recreation the search reruns with the
            // query restored in onCreate, but only if one was running or results were showing.
            if (savedInstanceState == null) {
                startSearch();
            } else {
                boolean isSearching = savedInstanceState.getBoolean("isSearching", false);
                int agentCount = savedInstanceState.getInt("agentCount");
                if (isSearching || agentCount > 0) {
                    // restart the search, but don't reset the agent list
                    searchTask = new SearchTask();
                    searchTask.execute(lastSearch);
                }
            }
        }
        return view;
    }

    @Override
    public String getScreenName() {
        return TAG;
    }
}
