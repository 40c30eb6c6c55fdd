/*
 * Builds request forms from brand config field lists: a more-info form, a showing-request form, or
 * both behind two tabs, each optionally wrapped in a scroll view. Submitting sends the collected
 * fields through ShowingRequestTask. On success the form is swapped for a success layout; on
 * failure the button is re-enabled and an error dialog is shown. firstTabSelected holds the
 * visible tab and survives instance state save and restore, while selectedDateIndex carries the
 * chosen day into date fields built later.
 */
package com.aldevex.listingdetails.views;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.aldevex.ColorRes;
import com.aldevex.DimenRes;
import com.aldevex.DrawableIds2;
import com.aldevex.LayoutIds2;
import com.aldevex.ViewIds;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.branding.AgentUtils;
import com.aldevex.config.BrandConfig;
import com.aldevex.listingdetails.tasks.ShowingRequestTask;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.ViewUtils2;
import com.aldevex.widgets.ProgressTextView;

import io.github.inflationx.calligraphy3.CalligraphyUtils;

import java.util.ArrayList;
import java.util.Map;

public class RequestInfoView extends BaseRequestView
{
    /**
     * Fixed ids let selectTab, tab restore and showSuccessMessage find containers by lookup;
     * scroll wrappers take the tab container ids and the inner forms take the form ids.
     */
    static final int firstTabContainerId = ViewIds.requestFirstTabScroll;
    static final int secondTabContainerId = ViewIds.requestSecondTabScroll;
    static final int firstFormId = ViewIds.requestFirstForm;
    static final int secondFormId = ViewIds.requestSecondForm;
    static final int tabSwitchId = ViewIds.requestFormHeader;

    /**
     * Day index chosen from the date menu, with -1 meaning none; seeded from the constructor's
     * lastSelectedDay.
     */
    int selectedDateIndex = -1;
    /**
     * Read when the tab buttons are created and saved with the instance state.
     */
    boolean firstTabSelected = true;

    public RequestInfoView(Context context, HomeAnnotation hm, boolean scrollable, boolean moreInfo, boolean requestShowing, int lastSelectedDay, boolean requestLoan)
    {
        super(context, null, 0);

        setUpForms(hm, scrollable, moreInfo, requestShowing, lastSelectedDay, requestLoan);
    }

    @Override
    FormDateField createDateField(Context context, String value, String label, boolean readOnly)
    {
        // Editable date fields get the remembered day prefilled and marked as chosen, but only for
        // indexes 0 through 9; read-only fields and -1 keep the base behavior.
        FormDateField field = super.createDateField(context, value, label, readOnly);

        if (!readOnly && selectedDateIndex > -1 && selectedDateIndex < 10)
        {
            field.setText(BaseRequestView.formatDayLabel(selectedDateIndex));
            field.setOptionHasBeenSelected(true);
        }

        return field;
    }

    public int getSelectedDateIndex()
    {
        return selectedDateIndex;
    }

    @Override
    View createTitleText(Context context, String title, String name, boolean readOnly)
    {
        View titleText = super.createTitleText(context, title, name, readOnly);

        // With agent branding the agent title is hidden but still returned and added.
        if (AgentUtils.isAgentAppBranded() && "agent".equalsIgnoreCase(name))
        {
            titleText.setVisibility(GONE);
        }

        return titleText;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state)
    {
        // Restores the tab by clicking the second tab button, whose listener updates both buttons,
        // the visible container and the flag. In the single-form layout the header is plain text
        // with no such button, so nothing is clicked. The wrapped superState is unwrapped before
        // the parent sees it.
        if (state instanceof Bundle)
        {
            Bundle bundle = (Bundle) state;
            firstTabSelected = bundle.getBoolean("firstTabSelected");

            if (!firstTabSelected)
            {
                View switcher = findViewById(tabSwitchId);
                if (null != switcher)
                {
                    View rightTab = switcher.findViewById(ViewIds.requestSecondTabButton);
                    if (null != rightTab)
                    {
                        rightTab.performClick();
                    }
                }
            }

            state = bundle.getParcelable("superState");
        }

        super.onRestoreInstanceState(state);
    }

    @Override
    public Parcelable onSaveInstanceState()
    {
        Parcelable superState = super.onSaveInstanceState();
        // Wraps the parent's state together with the tab flag under the two keys that
        // onRestoreInstanceState reads.
        Bundle state = new Bundle();
        state.putParcelable("superState", superState);
        state.putBoolean("firstTabSelected", firstTabSelected);
        return state;
    }

    @Override
    void onDateMenuItemSelected(android.widget.PopupMenu menu, FormDateField dateField,
        MenuItem item)
    {
        super.onDateMenuItemSelected(menu, dateField, item);
        // The menu item id is stored as the day index that createDateField reads later.
        selectedDateIndex = item.getItemId();
    }

    @Override
    void onSubmitClicked(ViewGroup viewGroup, final ProgressTextView submitBtn, String actionType, final HomeAnnotation hm)
    {
        // Nothing happens if collectFormValues returns null or the listing is null.
        final Map<String, String> fields = collectFormValues(viewGroup);
        if (fields != null && hm != null)
        {
            int mlsId = hm.getMlsId();
            String mlsName = hm.getMls();
            // Only request_showing marks a showing request; any other action is sent and tracked
            // as an information request.
            boolean isRequestShowing = "request_showing".equalsIgnoreCase(actionType);
            // On success, this container's children are replaced by the success layout.
            final int containerId = viewGroup.getId();

            submitBtn.updateLoading(true, "Submitting Form...");
            // The button shows progress and ignores taps until the task calls back, so the form
            // cannot be submitted twice.
            submitBtn.setClickable(false);

            ViewUtils2.hideKeyboard(submitBtn);

            new ShowingRequestTask(mlsId, mlsName, isRequestShowing, fields, new ShowingRequestTask.ShowingRequestCallback()
            {
                @Override
                public void onSuccess()
                {
                    // Fields are saved only after a successful send.
                    savePreferences(fields);

                    showSuccessMessage(containerId);

                    HsAnalytics.trackEvent("ldp", isRequestShowing ? "request showing" : "request information",
                            null, isRequestShowing ? "RequestAShowingSuccessfullySubmitted" : "RequestInfoSuccessfullySubmitted", null, hm);

                    // The extra event fires only for information requests whose mortgage_request
                    // value is the string true.
                    if (!isRequestShowing && "true".equals(fields.get("mortgage_request")))
                    {
                        HsAnalytics.trackEvent("mortgage calculator", "submit lead form", null, null,
                                null, hm);
                    }
                }

                @Override
                public void onFailure(Exception e)
                {
                    // On failure the form stays filled in; only the button is restored and the
                    // exception message is shown.
                    submitBtn.setIsLoading(false);
                    submitBtn.setClickable(true);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("Error");
                    builder.setMessage(e.getMessage());
                    builder.setPositiveButton("Ok", null);
                    builder.show();
                }
            }).execute();
        }
    }

    /**
     * Vertical container with uniform default padding; its id is how selectTab and
     * showSuccessMessage find it again.
     */
    ViewGroup createFormContainer(int id)
    {
        LinearLayout.LayoutParams matchWidthParams =
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int basePadding = getResources().getDimensionPixelSize(DimenRes.defaultPadding);

        LinearLayout container = new LinearLayout(getContext());
        container.setId(id);
        container.setLayoutParams(matchWidthParams);
        container.setPadding(basePadding, basePadding, basePadding, basePadding);
        container.setOrientation(LinearLayout.VERTICAL);
        return container;
    }

    /**
     * With tabs, inflates the two-button header, where the first button follows firstTabSelected
     * and the second is always its opposite. Without tabs, returns an all-caps title showing
     * buttonLabel. Both variants get tabSwitchId, so the restore code finds whichever one exists.
     */
    View createTabSwitcher(boolean hasTabs, String buttonLabel)
    {
        if (hasTabs)
        {
            ViewGroup tabs = (ViewGroup) LayoutInflater.from(getContext()).inflate(LayoutIds2.requestFormTabs, this, false);
            tabs.setId(tabSwitchId);

            final View firstTabBtn = tabs.findViewById(ViewIds.requestFirstTabButton);
            final View secondTabBtn = tabs.findViewById(ViewIds.requestSecondTabButton);

            firstTabBtn.setSelected(firstTabSelected);
            firstTabBtn.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Clicking the tab that is already selected does nothing; otherwise the
                    // buttons swap, the containers switch and the flag is updated.
                    if (!v.isSelected())
                    {
                        secondTabBtn.setSelected(false);
                        firstTabBtn.setSelected(true);
                        selectTab(true);
                        firstTabSelected = true;
                    }
                }
            });

            secondTabBtn.setSelected(!firstTabBtn.isSelected());
            secondTabBtn.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (!v.isSelected())
                    {
                        secondTabBtn.setSelected(true);
                        firstTabBtn.setSelected(false);
                        selectTab(false);
                        firstTabSelected = false;
                    }
                }
            });

            return tabs;
        }

        int basePadding = getResources().getDimensionPixelSize(DimenRes.defaultPadding);

        LinearLayout.LayoutParams matchWidthParams =
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView text = new TextView(getContext());
        text.setId(tabSwitchId);
        text.setLayoutParams(matchWidthParams);
        text.setPadding(basePadding, basePadding, basePadding, basePadding);
        text.setText(buttonLabel);
        text.setTextColor(ContextCompat.getColor(getContext(), ColorRes.requestFormTitle));
        // A pixel size is applied with the pixel unit so it is not scaled a second time.
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(DimenRes.requestFormTitleSize));
        text.setAllCaps(true);
        CalligraphyUtils.applyFontToTextView(text, Typeface.DEFAULT);

        return text;
    }

    /**
     * Scroll wrapper carrying the tab container id, which selectTab tries before the inner form.
     */
    ViewGroup createScrollContainer(int id)
    {
        LinearLayout.LayoutParams matchWidthParams =
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        ScrollView scrollView = new ScrollView(getContext());
        scrollView.setId(id);
        scrollView.setLayoutParams(matchWidthParams);
        return scrollView;
    }

    /**
     * Both flags plus both config lists give the tabbed layout. Otherwise the more-info form is
     * preferred over the showing form. If neither applies, only the id, transition and background
     * are set.
     */
    void setUpForms(HomeAnnotation hm, boolean scrollable, boolean moreInfo, boolean requestShowing, int lastSelectedDay, boolean requestLoan)
    {
        BrandConfig brandConfig = BrandConfig.getInstance();

        ArrayList<Bundle> moreInfoFields = brandConfig.getParcelableList("mraRequestMoreInfoFormList");
        ArrayList<Bundle> showingRequestFields = brandConfig.getParcelableList("mraRequestShowingFormList");

        // Without a loan request the mortgage_request field is removed from a copy, leaving the
        // list returned by the config unchanged.
        if (!requestLoan && null != moreInfoFields)
        {
            moreInfoFields = new ArrayList<Bundle>(moreInfoFields);
            removeBundleByUrlParam(moreInfoFields, "mortgage_request");
        }

        setId(scrollable ? ViewIds.requestInfoScrollable : ViewIds.requestInfo);

        // Only CHANGE_APPEARING stays on, so sibling views animate when a form is added or shown
        // while the form itself appears and disappears without animation.
        LayoutTransition transition = new LayoutTransition();
        transition.disableTransitionType(LayoutTransition.CHANGING);
        transition.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
        transition.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        transition.disableTransitionType(LayoutTransition.APPEARING);
        transition.disableTransitionType(LayoutTransition.DISAPPEARING);
        setLayoutTransition(transition);

        setBackgroundResource(DrawableIds2.requestFormBackground);

        // Set before any fields are added; the createDateField override reads it.
        selectedDateIndex = lastSelectedDay;

        String buttonLabel = null;

        if (moreInfo && null != moreInfoFields && requestShowing && null != showingRequestFields)
        {
            // The tab header goes first, and the second form starts hidden to match the default
            // first-tab selection.
            addView(createTabSwitcher(true, null));

            ViewGroup moreInfoContainer =
                createFormContainer(firstFormId);
            addFormFields(moreInfoContainer, moreInfoFields, hm);

            ViewGroup showingContainer =
                createFormContainer(secondFormId);
            addFormFields(showingContainer, showingRequestFields, hm);

            if (scrollable)
            {
                ViewGroup scrollView = createScrollContainer(firstTabContainerId);
                scrollView.addView(moreInfoContainer);

                ViewGroup scrollView2 = createScrollContainer(secondTabContainerId);
                scrollView2.setVisibility(View.GONE);
                scrollView2.addView(showingContainer);

                addView(scrollView);
                addView(scrollView2);
            }
            else
            {
                addView(moreInfoContainer);
                showingContainer.setVisibility(View.GONE);
                addView(showingContainer);
            }
        }
        else
        {
            ArrayList<Bundle> formFields = null;

            if (moreInfo && null != moreInfoFields)
            {
                formFields = moreInfoFields;
                buttonLabel = "Request More Info";
            }
            else if (requestShowing && null != showingRequestFields)
            {
                formFields = showingRequestFields;
                buttonLabel = "Request a Showing";
            }

            if (null != formFields)
            {
                addView(createTabSwitcher(false, buttonLabel));

                ViewGroup container = createFormContainer(firstFormId);
                addFormFields(container, formFields, hm);

                if (scrollable)
                {
                    ViewGroup scrollView = createScrollContainer(firstTabContainerId);
                    scrollView.addView(container);
                    addView(scrollView);
                }
                else
                {
                    addView(container);
                }
            }
        }
    }

    /**
     * Replaces the form's fields with the success layout; an id that is missing or not a container
     * is ignored.
     */
    void showSuccessMessage(int formId)
    {
        View formView = findViewById(formId);
        if (null != formView && formView instanceof ViewGroup)
        {
            ViewGroup formContainer = (ViewGroup) formView;
            formContainer.removeAllViews();

            LinearLayout.inflate(getContext(), LayoutIds2.requestFormSuccess, formContainer);
        }
    }

    /**
     * Tries the scroll wrappers, which exist only in the scrollable layout, and falls back to the
     * inner forms; one tab's view is shown and the other is hidden.
     */
    void selectTab(boolean firstTab)
    {
        View container = findViewById(firstTabContainerId);
        if (null != container)
        {
            container.setVisibility(firstTab ? View.VISIBLE : View.GONE);
        }
        else
        {
            container = findViewById(firstFormId);
            if (null != container)
            {
                container.setVisibility(firstTab ? View.VISIBLE : View.GONE);
            }
        }

        container = findViewById(secondTabContainerId);
        if (null != container)
        {
            container.setVisibility(firstTab ? View.GONE : View.VISIBLE);
        }
        else
        {
            container = findViewById(secondFormId);
            if (null != container)
            {
                container.setVisibility(firstTab ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Exposes the base class's static preference clearing through this class.
     */
    public static void clearRequestFormPreferences()
    {
        BaseRequestView.clearRequestFormPreferences();
    }

}
