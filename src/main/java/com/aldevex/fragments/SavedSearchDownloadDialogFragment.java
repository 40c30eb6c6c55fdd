/*
 * Shows a progress dialog while the boundary data at a saved search's URL is downloaded with
 * BoundaryTask. On success the GeoJSON and polygons are added to the FilterCriteria from the
 * arguments, which is passed to a target fragment implementing SearchSavedListener before the
 * dialog dismisses. On failure the spinner is replaced by an error message and an OK button.
 * showingError survives recreation, so onStart shows the error again instead of restarting the
 * download. Cancel, back and onStop all cancel the task.
 */
package com.aldevex.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.aldevex.FilterCriteria;
import com.aldevex.LayoutIds2;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.apis.MraSearchItem;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.tasks.BoundaryTask;

import java.util.List;

public class SavedSearchDownloadDialogFragment extends DialogFragment implements DialogInterface.OnCancelListener
{
    /**
     * Created in onCreateDialog; showErrorState looks up its views and buttons.
     */
    private AlertDialog progressDialog;

    /**
     * A null value means no download is active, and onStart uses that to start one.
     */
    private BoundaryTask downloadTask;

    /**
     * Saved in onSaveInstanceState so a recreated dialog keeps showing the error.
     */
    private boolean showingError;

    private FilterCriteria filterCriteria;

    private void cancelDownload()
    {
        if (downloadTask != null && downloadTask.isRunning())
        {
            downloadTask.cancel(true);
        }
        // Clearing the reference means the next onStart starts a fresh download.
        downloadTask = null;
    }

    static SavedSearchDownloadDialogFragment newInstance(FilterCriteria filterCriteria)
    {
        SavedSearchDownloadDialogFragment fragment = new SavedSearchDownloadDialogFragment();
        Bundle arguments = new Bundle(1);
        arguments.putParcelable("filterCriteria", filterCriteria);
        fragment.setArguments(arguments);

        return fragment;
    }

    private void showErrorState()
    {
        // Must run on a dialog that is already shown. onStart calls this only after super.onStart.
        showingError = true;

        View spinner = progressDialog.findViewById(ViewIds.progress_bar);
        if (spinner != null)
        {
            spinner.setVisibility(View.GONE);
        }

        TextView textView = (TextView)progressDialog.findViewById(ViewIds.progress_message);
        if (textView != null)
        {
            textView.setText(StringIds.saved_search_download_error);
        }

        // No positive button was configured in the builder; here it is made visible with OK text
        // while Cancel is hidden.
        Button button = progressDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (button != null)
        {
            button.setVisibility(View.VISIBLE);
            button.setText(StringIds.ok);
        }

        button = progressDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (button != null)
        {
            button.setVisibility(View.GONE);
        }
    }

    private void startDownload()
    {
        MraSearchItem searchItem = filterCriteria != null ? filterCriteria.getSearchItem() : null;
        // Without a search item or URL no task starts, and the dialog keeps its progress view.
        if (searchItem != null && !TextUtils.isEmpty(searchItem.getUrl()))
        {
            BoundaryTask downloadTask = new BoundaryTask(new BoundaryTask.Listener()
            {
                @Override
                public void onBoundaryLoaded(String geoJsonData, List<CoordinateRegionPolygon> polygons)
                {
                    // Null polygons leave the criteria unchanged, but the criteria are still
                    // reported and the dialog still dismisses.
                    if (polygons != null)
                    {
                        filterCriteria.setGeoJsonData(geoJsonData);
                        filterCriteria.addMapPolygons(polygons);
                    }
                    Fragment fragment = getTargetFragment();
                    // If the target fragment is missing or doesn't implement the listener, the
                    // result is dropped.
                    if (fragment instanceof SearchSavedListener)
                    {
                        SearchSavedListener searchSavedListener = (SearchSavedListener)fragment;
                        searchSavedListener.onSearchSaved(filterCriteria);
                    }
                    dismiss();
                }

                @Override
                public void onBoundaryError(CharSequence reason)
                {
                    showErrorState();
                }

                @Override
                public void onBoundaryCancelled()
                {
                    // no-op
                }
            });
            this.downloadTask = downloadTask;
            downloadTask.execute(searchItem.getUrl());
        }
    }

    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        View sparkButtonWrapper = LayoutInflater.from(getContext()).inflate(LayoutIds2.dialog_saved_search_download, null, false);
        progressDialog = new AlertDialog.Builder(getContext())
                .setView(sparkButtonWrapper)
                .setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Sends the Cancel button through the same cancel path as the back key.
                        onCancel(progressDialog);
                    }
                })
                .create();
        progressDialog.setOnCancelListener(this);

        if (savedInstanceState != null)
        {
            showingError = savedInstanceState.getBoolean("showError");
        }

        return progressDialog;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        cancelDownload();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null)
        {
            filterCriteria = arguments.getParcelable("filterCriteria");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("showError", showingError);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // After onStop, downloadTask is null, so returning to the started state begins the
        // download again.
        if (showingError)
        {
            showErrorState();
        }
        else if (downloadTask == null)
        {
            startDownload();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        cancelDownload();
    }

    interface SearchSavedListener
    {
        void onSearchSaved(FilterCriteria filterCriteria);
    }
}
