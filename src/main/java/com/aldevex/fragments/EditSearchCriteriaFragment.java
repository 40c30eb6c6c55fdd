/*
 * A dialog for editing a saved search's criteria and, for pinned searches, its name. onCreate
 * reads the SavedSearch from the arguments and works on a copy of its FilterCriteria.
 * createContentView inflates the layout and wires the name field and the submit and cancel
 * buttons. Submit sends the name and criteria to SavedSearchHttpApi on an UpdateSearchTask;
 * handleSaveResult then either updates the local SavedSearch, posts a SavedSearchEvent and closes,
 * or reports the failure. savedSearch must be set in onCreate before any view setup or save runs,
 * because every step dereferences it.
 */
package com.aldevex.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.StringRes;

import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.LayoutIds2;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.apis.MraSearchItem;
import com.aldevex.events.EventBusHelper;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.SavedSearchHttpApi;
import com.aldevex.models.SavedSearch;
import com.aldevex.search.HomeOptions;
import com.aldevex.util.FilterDescriptions;
import com.aldevex.widgets.ProgressButton;

import logging.core.Logger;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class EditSearchCriteriaFragment extends SearchCriteriaFragment
{
    private final static String TAG = EditSearchCriteriaFragment.class.getSimpleName();

    private ProgressButton submitButton;
    private EditText nameInput;
    private SavedSearch savedSearch;

    /**
     * Only a pinned search takes its name from the edit field. A non-pinned one always keeps its
     * stored value, even if the field shows something else.
     */
    private String getSearchName()
    {
        if (nameInput != null && savedSearch.isPinned()) {
            return nameInput.getText().toString();
        }

        return savedSearch.getValue();
    }

    private void setupCancelButton()
    {
        Button cancelButton = rootView.findViewById(ViewIds.cancelButton);

        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    dismissDialog();
                }
            });
        }
    }

    private void setupSubmitButton()
    {
        submitButton = rootView.findViewById(ViewIds.submitButton);

        if (submitButton != null) {
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    submitUpdate();
                }
            });
        }
    }

    private void setupNameInput()
    {
        // The field shows the current name either way. Non-pinned searches get TYPE_NULL so no
        // text keyboard is offered, which matches getSearchName ignoring the field for them.
        nameInput = (EditText) rootView.findViewById(ViewIds.nameInput);
        nameInput.setText(savedSearch.getValue());
        nameInput.setInputType(savedSearch.isPinned() ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS) : InputType.TYPE_NULL);
    }

    public static EditSearchCriteriaFragment newInstance(SavedSearch savedSearch)
    {
        EditSearchCriteriaFragment fragment = new EditSearchCriteriaFragment();
        // The bundle holds the single saved_search entry that onCreate reads back.
        Bundle args = new Bundle(1);

        args.putParcelable("saved_search", savedSearch);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Called from UpdateSearchTask.onPostExecute on the UI thread. A null status comes from an
     * exception in doInBackground and is handled like an unsuccessful response.
     */
    private void handleSaveResult(SavedSearchHttpApi.SavedSearchStatus status)
    {
        // The loading state is cleared first so the button recovers on both the success and the
        // failure path.
        if (submitButton != null) {
            submitButton.setIsLoading(false);
        }

        if (status != null && status.isSuccessful()) {

            // Update the search query and post a sticky event
            savedSearch.setValue(getSearchName());
            // Only now does the working copy of the criteria replace the saved search's criteria,
            // so a failed save leaves the stored search as it was.
            savedSearch.setFilterCriteria(criteria);

            // The description is rebuilt only while a context is attached; otherwise the previous
            // query text stays.
            if (getContext() != null) {
                savedSearch.setQuery(FilterDescriptions.derivedDescription(criteria, getContext()));
            }

            EventBusHelper.postSticky(new SavedSearchEvent(savedSearch));

            dismissDialog();

        } else {

            if (getContext() != null) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(StringIds.saveFailedMessage);
                builder.setPositiveButton(StringIds.okLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dismissDialog();
                    }
                });

                builder.show();

            } else {
                // With no context an alert can't be built, so the failure is shown as a toast
                // through the application context instead.
                Toast.makeText(BaseApplication.getApp(), StringIds.saveFailedMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void submitUpdate()
    {
        if (submitButton != null) {
            submitButton.setLoadingState(true, getString(StringIds.savingMessage));
        }

        // The name is read from the view here on the UI thread, before the work moves to the
        // background task.
        String model = getSearchName();
        new UpdateSearchTask(savedSearch.getId(), model, criteria, this).execute();
    }

    @StringRes
    @Override
    public int getTitleResId()
    {
        return StringIds.editSearchTitle;
    }

    /**
     * Need to set the text from criteria object here
     */
    @Override
    protected void updateSearchState()
    {
        super.updateSearchState();

        if (searchEditText != null) {
            restoreSearchText();
        }
    }

    private void restoreSearchText()
    {
        // A chosen search item's display string takes precedence; the criteria's search title is
        // used only when there is no item.
        MraSearchItem item = criteria.getSearchItem();
        searchEditText.setText(item != null ? item.getDisplayString() : criteria.getSearchTitle());
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();

        if (arguments != null) {
            savedSearch = arguments.getParcelable("saved_search");

            if (savedSearch != null) {
                // The criteria being edited come from copy() rather than the saved search's own
                // object. handleSaveResult assigns them back only after a successful save.
                criteria = savedSearch.getFilterCriteria().copy();
            }
        }

        drawerOpen = true;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // rootView has to be set before setupViews, because the setup methods find their views
        // through it.
        rootView = inflater.inflate(LayoutIds2.editSearchCriteriaLayout, container, false);

        if (rootView != null) {
            setupViews(savedInstanceState);
        }

        return rootView;
    }

    @Override
    public String getScreenName()
    {
        return TAG;
    }

    @Override
    public int getTabletStyle()
    {
        return FragmentTransactions.DEFAULT_CONTAINER_ID;
    }

    @Override
    protected void setupViews(Bundle savedInstanceState)
    {
        super.setupViews(savedInstanceState);

        // Runs after the superclass setup. setupNameInput needs savedSearch from onCreate and a
        // nameInput view in the layout.
        setupNameInput();
        setupSubmitButton();
        setupCancelButton();
    }

    @Override
    public int getPhoneStyle()
    {
        return -9999;
    }

    /**
     * The task is static and holds the fragment only weakly, so a fragment that has gone away can
     * still be collected. In that case the result is dropped.
     */
    private static class UpdateSearchTask extends AsyncTask<Void, Void, SavedSearchHttpApi.SavedSearchStatus>
    {
        private final String searchName;
        private final String searchId;
        private final FilterCriteria criteria;
        private final WeakReference<EditSearchCriteriaFragment> fragmentRef;

        UpdateSearchTask(String searchId, String searchName, FilterCriteria criteria, EditSearchCriteriaFragment fragment)
        {
            this.searchId = searchId;
            this.searchName = searchName;
            this.criteria = criteria;
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected SavedSearchHttpApi.SavedSearchStatus doInBackground(Void... params)
        {
            try {

                SavedSearchHttpApi api = new SavedSearchHttpApi();

                return api.updateSearch(searchId, searchName, criteria);

            } catch (AldeVexException | IOException e) {
                // Network and API errors are logged with the search name and turned into a null
                // result, which handleSaveResult treats as a failed save.
                Logger.error("Exception updating saving search: " + this.searchName, e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(SavedSearchHttpApi.SavedSearchStatus status)
        {
            EditSearchCriteriaFragment fragment = fragmentRef.get();

            if (fragment != null) {
                fragment.handleSaveResult(status);
            }
        }
    }

    /**
     * Carries the saved search after handleSaveResult has updated its name, criteria and query.
     */
    static class SavedSearchEvent
    {
        final SavedSearch search;

        SavedSearchEvent(SavedSearch search)
        {
            this.search = search;
        }
    }

    /**
     * With empty overrides, criteria changes in this dialog post no search event, and resets are
     * not tracked.
     */
    @Override
    protected void postSearchEvent(FilterCriteria criteria, HomeOptions.SearchItem which, boolean isChecked)
    {
        // Intentionally empty
    }

    @Override
    protected void trackResetSearch()
    {
        // Intentionally empty
    }

    @Override
    public boolean isDismissible()
    {
        return true;
    }
}
