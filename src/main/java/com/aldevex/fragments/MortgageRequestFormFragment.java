/*
 * Shows a mortgage request form in a dialog and posts its fields to a configured URL in the
 * background. createContentView builds a MortgageRequestView inside the layout's content panel and
 * registers the fragment as its submit listener. A submit starts LeadSubmitTask with the form
 * parameters and the HomeAnnotation taken from the fragment arguments. The task disables the
 * submit view while sending, turns any failure into an exception message, and then shows a result
 * alert whose OK button finishes the activity. onStop cancels a running task and hides the
 * keyboard.
 */
package com.aldevex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldevex.DimenRes;
import com.aldevex.LayoutIds2;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.ContentType;
import com.aldevex.listingdetails.views.MortgageRequestView;
import com.aldevex.mappers.ResponseStatusMapper;
import com.aldevex.models.ResponseStatus;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.ViewUtils2;
import com.aldevex.widgets.ProgressTextView;

import java.lang.ref.WeakReference;
import java.util.Map;

public class MortgageRequestFormFragment extends BaseDialogFragment implements MortgageRequestView.OnSubmitButtonClickedListener {

    public static final String TAG = MortgageRequestFormFragment.class.getSimpleName();

    private LeadSubmitTask submitTask;
    private ViewGroup contentContainer;
    private HomeAnnotation annotation;

    /**
     * The annotation travels in the arguments bundle so that it survives recreation; a null
     * annotation leaves no arguments, and onCreate then keeps the field null.
     */
    public static MortgageRequestFormFragment newInstance(HomeAnnotation annotation) {
        MortgageRequestFormFragment retVal = new MortgageRequestFormFragment();

        if (annotation != null) {
            Bundle args = new Bundle(1);
            args.putParcelable("annotation", annotation);
            retVal.setArguments(args);
        }

        return retVal;
    }

    @Override
    public int getTitleResId() {
        return StringIds.mortgage_request_title;
    }

    /**
     * Passes this.annotation from the arguments, not the callback's annotation argument; each
     * click creates and runs a new task and overwrites submitTask.
     */
    @Override
    public void onSubmitClicked(ProgressTextView progressView, Map<String, String> params, HomeAnnotation annotation) {
        submitTask = new LeadSubmitTask(getActivity(), progressView, params, this.annotation);
        submitTask.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            annotation = args.getParcelable("annotation");
        }
    }

    /**
     * Stops the latest submit task through TaskUtils and hides the keyboard from the form
     * container.
     */
    @Override
    public void onStop() {
        super.onStop();

        TaskUtils.cancelTask(submitTask, true);
        ViewUtils2.hideKeyboard(contentContainer);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Expects the layout to contain content_panel; the form view is created in code and padded
        // equally on all four sides from one dimension.
        contentContainer = (ViewGroup) inflater.inflate(LayoutIds2.fragment_mortgage_request_form, container, false);

        ViewGroup contentPanel = (ViewGroup) contentContainer.findViewById(ViewIds.content_panel);

        MortgageRequestView mortgageRequestView = new MortgageRequestView(inflater.getContext());
        int padding = getResources().getDimensionPixelOffset(DimenRes.mortgage_request_padding);
        mortgageRequestView.setPadding(padding, padding, padding, padding);
        contentPanel.addView(mortgageRequestView);

        mortgageRequestView.setOnSubmitButtonClickedListener(this);

        return contentContainer;
    }

    @Override
    public String getScreenName() {
        return TAG;
    }

    /**
     * Holds the activity and progress view only weakly, so a running request does not keep them
     * alive. The result is null on success, or an exception that carries the message to show.
     */
    static class LeadSubmitTask extends AsyncTask<String, Void, Exception> {
        private final Map<String, String> params;
        private final WeakReference<Activity> activityRef;
        private final WeakReference<ProgressTextView> viewRef;
        private final HomeAnnotation annotation;
        private final String errorFallback;

        LeadSubmitTask(Activity owner, ProgressTextView view, Map<String, String> params, HomeAnnotation annotation) {
            this.params = params;
            this.activityRef = new WeakReference<>(owner);
            this.viewRef = new WeakReference<>(view);
            this.annotation = annotation;
            // The fallback text is read here, on the calling thread, so the background step needs
            // no Context.
            errorFallback = owner.getString(StringIds.mortgage_request_error);
        }

        @Override
        protected Exception doInBackground(String... uri) {
            Exception retVal = null;

            try {
                String url = BrandConfig.getInstance().getString("mraMortgageRequestUrl");
                // With a non-empty MLS the path gains two segments: for example, MLS id 42 and MLS
                // "ABC" turn the base URL into base + "/42/ABC".
                if (annotation != null && !TextUtils.isEmpty(annotation.getMls())) {
                    url += "/" + annotation.getMlsId() + "/" + annotation.getMls();
                }

                ResponseStatus status = BaseHttpService.createWithContentType(ContentType.FORM_URL_ENCODED).requestModel(url,
                        params, BaseHttpService.HttpMethod.POST, new ResponseStatusMapper());

                // A null status counts as success; an error status uses the server's message, or
                // the fallback when it has none.
                if (status != null && status.hasErrorStatus()) {
                    String message = status.getMessage();
                    retVal = new AldeVexException(message != null ? message : errorFallback);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                retVal = new AldeVexException(errorFallback);
            }

            return retVal;
        }

        @Override
        protected void onPostExecute(Exception result) {
            // Runs on the main thread; each step is skipped when its weak reference has been
            // cleared.
            ProgressTextView view = viewRef.get();
            if (view != null) {
                view.setIsLoading(false);
            }

            // show the result; confirming it finishes the activity
            final Activity activity = activityRef.get();
            if (activity != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                if (result == null) {
                    builder.setTitle(StringIds.mortgage_request_sent_title);
                    builder.setMessage(StringIds.mortgage_request_sent_message);
                } else {
                    builder.setTitle(StringIds.mortgage_request_error_title);
                    builder.setMessage(result.getMessage());
                }
                // OK finishes the whole activity after both success and error.
                builder.setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                });
                builder.show();
            }

            // Only a successful submit is tracked, with the annotation attached.
            if (result == null) {
                HsAnalytics.trackEvent("mortgage calculator", "submit lead form", null, null, null, annotation);
            }
        }

        @Override
        protected void onPreExecute() {
            // Turns off clicks and shows the sending text before the request starts.
            ProgressTextView view = viewRef.get();
            if (view != null) {
                view.setClickable(false);
                view.updateLoading(true, view.getContext().getString(StringIds.mortgage_request_sending));
            }
        }

    }
}
