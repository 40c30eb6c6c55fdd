/*
 * Lets a user who enters a fixed password pick which server environment the app uses. A correct
 * password starts EnvironmentLoadTask, which fetches environment name and URL pairs in the
 * background, and on success opens a list dialog with those names plus a final "Other..." entry.
 * Choosing a listed name stores its URL under the "developmentToolUrl" preference, while
 * "Other..." opens a second dialog for a typed URL. loadTask is shared between the button handler,
 * onStop and the task itself, so that at most one fetch runs at a time.
 */
package com.aldevex.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Toast;

import com.aldevex.BaseApplication;
import com.aldevex.LayoutIds2;
import com.aldevex.Permissions;
import com.aldevex.ViewIds;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.mappers.EnvironmentResultMapper;
import com.aldevex.models.EnvironmentResult;
import com.aldevex.models.StringPair;

import java.io.IOException;
import java.util.List;

public class DevToolDialogFragment extends BaseDialogFragment {

    public static final String TAG = DevToolDialogFragment.class.getSimpleName();
    private EnvironmentLoadTask loadTask;

    @Override
    public String getScreenName() {
        return TAG;
    }

    @Override
    public int getTitleResId() {
        return 0;
    }

    /**
     * Bails out when the fragment is no longer attached, since every dialog and toast below needs
     * a Context.
     */
    private void showEnvironmentPicker(EnvironmentResult environmentResult) {
        final Context context = getActivity();
        if (context == null) {
            return;
        }

        final List<StringPair> pairs = environmentResult.getResults();
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(context, Permissions.dialogTheme));

        // with "Other..."
        final String[] labels = new String[pairs.size() + 1];
        for (int i = 0; i < pairs.size(); i++) {
            labels[i] = pairs.get(i).getFirst();
        }
        labels[labels.length - 1] = "Other...";
        builder.setTitle("Server");

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                LayoutIds2.environmentListItem, labels);
        // One editor is shared by both selection paths. Each path calls apply() right after its
        // put.
        final SharedPreferences.Editor sharePreferenceEditor = BaseApplication.getSharedPreferences().edit();
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A one-element array lets the anonymous click listener below assign the URL,
                // since captured locals must be effectively final.
                final String[] url = {""};

                // show dialog for user input
                if (which == (labels.length - 1)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    LayoutInflater inflater = LayoutInflater.from(context);
                    final View view = inflater.inflate(LayoutIds2.environmentUrlInput, null, false);
                    builder.setView(view);
                    builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EditText inputView = ((EditText) view.findViewById(ViewIds.urlInput));
                            // The typed text is stored as entered, including an empty string if
                            // the field is left blank.
                            url[0] = inputView.getText().toString();
                            sharePreferenceEditor.putString(
                                    "developmentToolUrl", url[0]);
                            sharePreferenceEditor.apply();
                            Toast.makeText(context,
                                    "Environment set to use \"" + url[0] + "\"",
                                    Toast.LENGTH_LONG).show();
                            dialog.dismiss();
                            // Closes this fragment as well as the input dialog, so the whole tool
                            // goes away after a manual URL is saved.
                            dismiss();
                        }
                    });
                    builder.show();

                } else {
                    // Indices below labels.length - 1 map one-to-one onto pairs, so the stored URL
                    // is the second value of the chosen pair.
                    url[0] = pairs.get(which).getSecond();

                    // Update local value
                    sharePreferenceEditor.putString(
                            "developmentToolUrl", url[0]);
                    sharePreferenceEditor.apply();
                    Toast.makeText(context,
                            "Environment set to use \"" + adapter.getItem(which) + "\"",
                            Toast.LENGTH_LONG).show();
                    dismiss();
                }
            }
        });
        // Leaves without changing the saved URL but still closes the tool fragment.
        builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        builder.show();
    }

    @Override
    public void onStop() {
        super.onStop();
        // A fetch still running when the screen stops is cancelled, and the picker is not opened
        // afterwards.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
        final View contentView = inflator.inflate(LayoutIds2.devToolDialog, container, false);
        if (contentView != null) {
            View closeButton = contentView.findViewById(android.R.id.closeButton);
            if (closeButton != null) {
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            }
            View button = contentView.findViewById(android.R.id.button1);
            final EditText passwordInput = (EditText) contentView.findViewById(android.R.id.input);
            if (button != null && passwordInput != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String passwd = passwordInput.getText().toString();
                        // The typed text must match the fixed string exactly; any other input only
                        // shows a toast.
                        if ("DEV_TOOL_PASSWORD".equals(passwd)) {

                            // cancel any environments request that is still running
                            if (loadTask != null) {
                                // Repeated taps cancel the previous fetch so that only one picker
                                // can appear.
                                loadTask.cancel(true);
                            }

                            // A new task each time, because an AsyncTask instance runs only once.
                            loadTask = new EnvironmentLoadTask();
                            loadTask.execute();

                        } else {
                            // Toast "Password incorrect, please try again"
                            Toast.makeText(getActivity(),
                                    "Password incorrect, please try again.",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }
        return contentView;
    }

    public class EnvironmentLoadTask extends AsyncTask<Void, Void, EnvironmentResult> {

        @Override
        protected EnvironmentResult doInBackground(Void... params) {
            try {
                return BaseHttpService.create().getModel(
                        "https://api.listings.example/info/environments",
                        new EnvironmentResultMapper());
            } catch (IOException | AldeVexException e) {
                // Network and mapping failures both become null, which onPostExecute reports with
                // one generic toast.
                return null;
            }
        }

        @Override
        protected void onPostExecute(EnvironmentResult envResult) {
            if (envResult != null) {
                showEnvironmentPicker(envResult);
            } else {
                Toast.makeText(getActivity(), "Having trouble finding results, please try again.", Toast.LENGTH_LONG).show();

            }
            // Cleared after each completed fetch, so onStop and the next button tap do not act on
            // a finished task.
            loadTask = null;
        }
    }
}
