/*
 * Builds a vertical request form from a list of Bundles, one Bundle per field. addFormFields walks
 * the list, and addFormField picks a widget from each Bundle's "widgetType" key. FormRowView rows
 * also get their urlParam, validation, input-type and IME settings from the same Bundle.
 * collectFormValues validates every FormRowView child and turns the valid ones into a
 * urlParam-to-value map. savePreferences stores entered values under the "requestFormPreference_"
 * key prefix, getSavedValue reads them back to pre-fill a rebuilt form, and
 * clearRequestFormPreferences removes them. Date and time rows open a popup menu, and the chosen
 * label is written back into the row.
 */
package com.aldevex.listingdetails.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.aldevex.BaseApplication;
import com.aldevex.ColorRes;
import com.aldevex.DimenRes;
import com.aldevex.DrawableIds2;
import com.aldevex.events.EventBusHelper;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.ViewUtils;
import com.aldevex.widgets.LinkSpan;
import com.aldevex.widgets.ProgressTextView;
import com.aldevex.widgets.SlideLinearLayout;

import io.github.inflationx.calligraphy3.CalligraphyUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

abstract class BaseRequestView extends SlideLinearLayout {
    public BaseRequestView(Context context) {
        this(context, null, 0);
    }

    /**
     * Vertical orientation makes each added form row stack below the one added before it.
     */
    public BaseRequestView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOrientation(VERTICAL);
    }

    /**
     * Returns the label for the day that is offset days from today, in the same "EEEE, MMM d"
     * pattern and default locale as the date menu. Offset 0 gives today, 1 gives tomorrow, and a
     * negative offset goes back.
     */
    static String formatDayLabel(int offset) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMM d", Locale.getDefault());
        cal.add(Calendar.DAY_OF_YEAR, offset);
        return sdf.format(cal.getTime());
    }

    /**
     * Adds class and variation bits to the flags passed in with OR and never clears a class
     * already present. Matching ignores case, and an unlisted inputType leaves the class bits as
     * they came in. For example, "email", null, "words" yields TYPE_CLASS_TEXT, the email
     * variation and CAP_WORDS, with auto-correct cleared.
     */
    static int applyInputAttributes(int flags, String inputType, String autoCorrectType, String capType) {
        if (inputType == null || inputType.equalsIgnoreCase("default")) {
            flags |= InputType.TYPE_CLASS_TEXT;
        } else if (inputType.equalsIgnoreCase("email")) {
            flags |= InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT;
        } else if (inputType.equalsIgnoreCase("number")) {
            flags |= InputType.TYPE_CLASS_NUMBER;
        } else if (inputType.equalsIgnoreCase("name")) {
            flags |= InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_CLASS_TEXT;
        } else if (inputType.equalsIgnoreCase("password")) {
            flags |= InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT;
        } else if (inputType.equalsIgnoreCase("phone")) {
            flags |= InputType.TYPE_CLASS_PHONE;
        }

        // A null or "no" value clears auto-correct. Any value other than "yes" or "no" leaves that
        // bit as it came in.
        if (autoCorrectType == null || autoCorrectType.equalsIgnoreCase("no")) {
            flags &= ~InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
        } else if (autoCorrectType.equalsIgnoreCase("yes")) {
            flags |= InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
        }

        // A null or "none" value strips all three capitalization flags. An unlisted value leaves
        // them untouched.
        if (capType == null || capType.equalsIgnoreCase("none")) {
            flags &= ~(InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        } else if (capType.equalsIgnoreCase("words")) {
            flags |= InputType.TYPE_TEXT_FLAG_CAP_WORDS;
        } else if (capType.equalsIgnoreCase("sentences")) {
            flags |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        }
        return flags;
    }

    /**
     * Removes only the first Bundle whose "urlParameter" matches, ignoring case, and then stops,
     * so later duplicates stay in the list. urlParam must be non-null because equalsIgnoreCase is
     * called on it. Bundles with no "urlParameter" never match.
     */
    static void removeBundleByUrlParam(List<Bundle> fields, String urlParam) {
        Iterator<Bundle> itr = fields.iterator();
        while (itr.hasNext()) {
            Bundle bundle = itr.next();
            if (urlParam.equalsIgnoreCase(bundle.getString("urlParameter"))) {
                itr.remove();
                return;
            }
        }
    }

    /**
     * Gathers the matching keys first and then removes them all through one editor with a single
     * asynchronous apply(). Keys without the prefix, such as "firstName" or "email", are kept.
     */
    public static void clearRequestFormPreferences() {
        SharedPreferences preferences = BaseApplication.getSharedPreferences();
        Map<String, ?> map = preferences.getAll();
        List<String> keysToRemove = new ArrayList<>();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            String key = entry.getKey();
            if (key != null && key.startsWith("requestFormPreference_")) {
                keysToRemove.add(key);
            }
        }

        SharedPreferences.Editor editor = BaseApplication.getSharedPreferences().edit();
        for (String key : keysToRemove) {
            editor.remove(key);
        }
        editor.apply();
    }

    void addFormField(ViewGroup parent, Bundle field, HomeAnnotation listing) {

        Context context = parent.getContext();

        String widgetType = field.getString("widgetType");
        String label = field.getString("displayName", "");
        String urlParam = field.getString("urlParameter");
        String toggleGroup = field.getString("groupName");
        // A title needs a non-empty displayName to be drawn as a heading.
        boolean isTitle = "title".equalsIgnoreCase(widgetType);
        final View view;
        if (isTitle && !TextUtils.isEmpty(label)) {
            // The row counts as first when the parent has no children yet, and only then does it
            // get no top margin.
            parent.addView(createTitleText(context, label, toggleGroup, (parent.getChildCount() == 0)));
            return;
        } else if ("centeredText".equalsIgnoreCase(widgetType) && !TextUtils.isEmpty(label)) {
            parent.addView(createCenteredText(context, label, (parent.getChildCount() == 0)));
        } else if ("html".equalsIgnoreCase(widgetType) && !TextUtils.isEmpty(label)) {
            parent.addView(createHtmlText(context, label, (parent.getChildCount() == 0)));
            return;
        } else if ("submitButton".equalsIgnoreCase(widgetType)) {
            // For a submit button the field's "urlParameter" is passed on as the URL to submit to.
            parent.addView(createSubmitButton(context, parent, label, urlParam, listing));
            return;
        }

        // Input rows use urlParameter as the key for their submitted value, so a field without one
        // is skipped. Toggle groups are the exception and are built without it.
        if (urlParam == null && !"toggleGroup".equalsIgnoreCase(widgetType)) {
            return;
        }

        String preFillPrefName = field.getString("preFillPrefName");
        String defaultValue;

        // "LISTING_INFO" pre-fills the row with the listing's message. With a null listing, or any
        // other pre-fill name, the stored values are used instead.
        if (listing != null && "LISTING_INFO".equals(preFillPrefName)) {
            defaultValue = listing.buildInterestMessage();
        } else {
            defaultValue = getSavedValue(urlParam, preFillPrefName);
        }
        String validationText = field.getString("errorText");
        String hint = field.getString("placeholderText", "");
        // The widget is chosen by type, ignoring case. "multiline" gives a three-line input, and
        // any unmatched type falls back to a single-line input.
        if ("toggleGroup".equalsIgnoreCase(widgetType)) {
            view = new FormToggleGroupField(context, validationText, toggleGroup);
        } else if ("date".equalsIgnoreCase(widgetType) || "time".equalsIgnoreCase(widgetType)) {
            // Date and time share one row class, and the isTime flag only changes the labels in
            // its popup menu.
            view = createDateField(context, label, validationText, "time".equalsIgnoreCase(widgetType));
        } else if ("multiline".equalsIgnoreCase(widgetType)) {
            view = createUserInputField(context, hint, validationText, defaultValue, 3);
        } else if ("checkbox".equalsIgnoreCase(widgetType)) {
            // A checkbox shows the label and ignores any pre-fill value.
            view = createCheckbox(context, label);
        } else {
            view = createUserInputField(context, hint, validationText, defaultValue, 1);
        }

        if (view != null) {
            // Only FormRowView rows carry a urlParam, validation and keyboard settings. Plain text
            // views are added as they are.
            if (view instanceof FormRowView) {
                FormRowView formField = (FormRowView) view;

                formField.setUrlParam(urlParam);
                if (urlParam != null) {
                    // The view id is derived from urlParam plus the parent's id, so the framework
                    // can save and restore this row's state across re-creation.
                    formField.setId(urlParam.hashCode() + parent.getId());
                }
                String validationRoutine = field.getString("validationRoutine");
                // Bundle.getBoolean and getInt return false and 0 when the key is absent, so a
                // missing field means not required and no minimum length.
                boolean required = field.getBoolean("requireValue");
                formField.setValidation(validationRoutine, field.getInt("minValueLength"), required);

                String inputType = field.getString("inputType");
                String autoCorrectType = field.getString("autoCorrectType");
                String capType = field.getString("capType");
                // The row's current input type is the starting point, so the attribute bits are
                // added on top of whatever the row already set.
                formField.setInputType(applyInputAttributes(formField.getInputType(), inputType, autoCorrectType, capType));

                String returnKeyType = field.getString("returnKeyType");
                // The return key is merged into the row's existing IME options in the same way.
                formField.setImeOptions(applyReturnKeyType(formField.getImeOptions(), returnKeyType));
            }
            parent.addView(view);
        }
    }

    // Returns null if not all fields are valid
    Map<String, String> collectFormValues(ViewGroup parent) {
        // Every FormRowView is validated even after one fails, so all invalid rows show their
        // error together. Titles, text and the button are skipped. Rows that share a urlParam
        // overwrite each other, and the last one wins.
        int numRows = parent.getChildCount();
        Map<String, String> map = new HashMap<>();
        boolean validForm = true;
        for (int i = 0; i < numRows; i++) {
            View v = parent.getChildAt(i);
            if (v == null || !(v instanceof FormRowView)) {
                continue;
            }

            FormRowView field = (FormRowView) v;
            boolean valid = field.isValid();
            if (valid) {
                Pair<String, String> p = field.getUrlParamAndValue();
                if (p != null) {
                    map.put(p.first, p.second);
                }
            }

            // Valid rows also get their error state cleared, which removes a message left by an
            // earlier failed submit.
            field.setHasError(!valid);
            // The non-short-circuit &= keeps the loop validating the rows after the first failure.
            validForm &= valid;
        }
        if (!validForm) {
            return null;
        }
        return map;
    }

    /**
     * Called when the submit button is clicked, with the form container, the button, the field's
     * urlParameter as submitUrl, and the listing.
     */
    abstract void onSubmitClicked(ViewGroup parent, ProgressTextView submitButton, String submitUrl, HomeAnnotation listing);

    /**
     * Create centered normal text.
     */
    View createCenteredText(Context context, String text, boolean isFirst) {
        LinearLayout.LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The first child gets no top margin, which avoids extra space above the form.
        lp.topMargin = isFirst ? 0 : getResources().getDimensionPixelSize(DimenRes.centeredTextMargin);
        lp.bottomMargin = getResources().getDimensionPixelSize(DimenRes.centeredTextMargin);

        TextView tv = new TextView(context);
        tv.setLayoutParams(lp);
        tv.setText(text);
        tv.setTextColor(ContextCompat.getColor(context, ColorRes.formTextColor));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(DimenRes.centeredTextSize));
        tv.setGravity(Gravity.CENTER);
        CalligraphyUtils.applyFontToTextView(tv, Typeface.DEFAULT);

        return tv;
    }

    View createCheckbox(Context context, String text) {
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = getResources().getDimensionPixelSize(DimenRes.formFieldBottomMargin);

        FormCheckboxField field = new FormCheckboxField(context);
        field.setLayoutParams(lp);
        field.setText(text);

        return field;
    }

    /**
     * On API 19 and later the popup is aligned to the field's end edge. Each item's id is its
     * index in labels, and all items share order 1, so they appear in insertion order.
     */
    PopupMenu createDateMenu(final FormDateField field, boolean isTime) {
        final PopupMenu popupMenu;
        if (Build.VERSION.SDK_INT >= 19) {
            popupMenu = new PopupMenu(getContext(), field, Gravity.END);
        } else {
            popupMenu = new PopupMenu(getContext(), field);
        }
        Menu menu = popupMenu.getMenu();
        menu.clear();
        String[] labels;
        if (isTime) {
            labels = new String[]{"Morning", "Midday", "Evening"};
        } else {
            // Builds ten consecutive days: index 0 is today and index 9 is nine days ahead,
            // formatted as in formatDayLabel.
            labels = new String[10];
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMM d", Locale.getDefault());
            for (int i = 0; i < 10; i++) {
                String day = sdf.format(cal.getTime());
                labels[i] = day;
                cal.add(Calendar.DAY_OF_YEAR, 1);
            }
        }

        for (int i = 0; i < labels.length; i++) {
            String label = labels[i];
            menu.add(Menu.FIRST, i, 1, label);
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                onDateMenuItemSelected(popupMenu, field, menuItem);
                // The selection is handled in onDateMenuItemSelected, which dismisses the menu
                // itself.
                return false;
            }
        });
        return popupMenu;
    }

    FormDateField createDateField(Context context, String label, String validationText, final boolean isTime) {
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = getResources().getDimensionPixelSize(DimenRes.formFieldBottomMargin);

        final FormDateField dateField = new FormDateField(context);
        dateField.setLayoutParams(lp);
        dateField.setText(label);
        dateField.setErrorText(validationText);

        dateField.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new menu is built on every click, so the date labels are counted from the day
                // the row is tapped, not from when the form was built.
                PopupMenu menu = createDateMenu(dateField, isTime);
                menu.show();
            }
        });
        return dateField;
    }

    void onDateMenuItemSelected(PopupMenu menu, FormDateField field, MenuItem menuItem) {
        field.setText(menuItem.getTitle());
        // Marking the option as selected is what lets a required date row pass validation. It also
        // clears any error already shown on the row.
        field.setOptionHasBeenSelected(true);
        menu.dismiss();
    }

    /**
     * Generates a widget for each field and adds it to the parent.
     */
    void addFormFields(ViewGroup parent, List<Bundle> fields, HomeAnnotation listing) {
        // A null list adds nothing. Otherwise rows are appended in list order after any children
        // the parent already has.
        if (fields == null) {
            return;
        }

        Iterator<Bundle> it = fields.iterator();
        while (it.hasNext()) {
            addFormField(parent, it.next(), listing);
        }
    }

    /**
     * Display HTML text
     */
    View createHtmlText(Context context, String html, boolean isFirst) {
        TextView tv = new TextView(context);

        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = getResources().getDimensionPixelSize(DimenRes.formSectionSpacing);
        tv.setLayoutParams(lp);
        // A tapped link is posted on the event bus as a WidgetActionEvent wrapping an Action for
        // that URL, instead of being opened here.
        tv.setText(ViewUtils.linkifyHtml(html, new LinkSpan.OnLinkClickListener() {
            @Override
            public void onLinkClicked(String url) {
                EventBusHelper.postEvent(new WidgetActionEvent(new Action(url)));
            }
        }));
        // Without LinkMovementMethod the clickable spans would not receive taps.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setTextColor(ContextCompat.getColor(context, ColorRes.formTextColor));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(DimenRes.formTextSize));
        tv.setGravity(Gravity.START);
        CalligraphyUtils.applyFontToTextView(tv, Typeface.DEFAULT);

        return tv;
    }

    View createUserInputField(Context context, String hint, String validationText, String value, int lines) {
        LinearLayout.LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = getResources().getDimensionPixelSize(DimenRes.formFieldBottomMargin);

        FormUserInputField inputField = new FormUserInputField(context);
        inputField.setLayoutParams(lp);
        inputField.setHint(hint);
        inputField.setLines(lines);
        inputField.setErrorText(validationText);

        // A null or empty pre-fill leaves the field blank so the hint is shown.
        if (!TextUtils.isEmpty(value)) {
            inputField.setText(value);
        }
        return inputField;
    }

    View createSubmitButton(Context context, final ViewGroup parent, String submitText, final String submitUrl, final HomeAnnotation listing) {
        // The section spacing is used both as the outer margins and as the padding on all four
        // sides.
        int padding = getResources().getDimensionPixelSize(DimenRes.formSectionSpacing);

        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = padding;
        lp.bottomMargin = padding;

        final ProgressTextView button = new ProgressTextView(context);
        button.setLayoutParams(lp);
        button.setBackgroundResource(DrawableIds2.submitButtonBackground);
        button.setPadding(padding, padding, padding, padding);
        button.setText(submitText);
        button.setTextColor(ContextCompat.getColor(context, android.R.color.white));
        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the size is in raw pixels like the other text
        // sizes here.
        button.setTextSize(0, getResources().getDimensionPixelSize(DimenRes.submitButtonTextSize));
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onSubmitClicked(parent, button, submitUrl, listing);
            }
        });
        return button;
    }

    View createTitleText(Context context, String text, String toggleGroup, boolean isFirst) {
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = isFirst ? 0 : getResources().getDimensionPixelSize(DimenRes.formSectionSpacing);
        lp.bottomMargin = getResources().getDimensionPixelSize(DimenRes.formTitleBottomMargin);

        TextView tv = new TextView(context);
        tv.setLayoutParams(lp);
        tv.setText(text);
        tv.setTextColor(ContextCompat.getColor(context, ColorRes.formTextColor));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(DimenRes.formTextSize));
        // Titles use the bold default typeface, while the other text views use the regular one.
        CalligraphyUtils.applyFontToTextView(tv, Typeface.DEFAULT_BOLD);

        return tv;
    }

    /**
     * A null or "next" value adds IME_ACTION_NEXT, and "done" adds IME_ACTION_DONE. Other values
     * return the options unchanged.
     */
    int applyReturnKeyType(int imeOptions, String returnKeyType) {
        if (returnKeyType == null || returnKeyType.equalsIgnoreCase("next")) {
            imeOptions |= EditorInfo.IME_ACTION_NEXT;
        } else if (returnKeyType.equalsIgnoreCase("done")) {
            imeOptions |= EditorInfo.IME_ACTION_DONE;
        }
        return imeOptions;
    }

    /**
     * A non-empty value saved from an earlier form submission wins. Otherwise the preFillPrefName
     * picks a stored value: "phone" maps to the "requestPhone" key, and an unknown or null name
     * yields null.
     */
    String getSavedValue(String urlParam, String preFillPrefName) {
        SharedPreferences prefs = BaseApplication.getSharedPreferences();

        // First check if there is a previous non-empty form value for this urlParam
        String formVal = prefs.getString("requestFormPreference_" + urlParam, null);
        if (!TextUtils.isEmpty(formVal)) {
            return formVal;
        }

        // Otherwise pre-fill with the matching previously stored value (if there was any)
        if ("firstName".equalsIgnoreCase(preFillPrefName)) {
            return prefs.getString("firstName", null);
        } else if ("lastName".equalsIgnoreCase(preFillPrefName)) {
            return prefs.getString("lastName", null);
        } else if ("email".equalsIgnoreCase(preFillPrefName)) {
            return prefs.getString("email", null);
        } else if ("phone".equalsIgnoreCase(preFillPrefName)) {
            return prefs.getString("requestPhone", null);
        }

        return null;
    }

    void savePreferences(Map<String, String> prefs) {
        SharedPreferences.Editor editor = BaseApplication.getSharedPreferences().edit();
        for (Map.Entry<String, String> e : prefs.entrySet()) {
            String key = e.getKey();
            String value = e.getValue();

            // Non-empty values are written under the same prefixed key that getSavedValue reads.
            // An empty or null value deletes the key, so a field that was cleared is not
            // pre-filled next time.
            if (!TextUtils.isEmpty(value)) {
                editor.putString("requestFormPreference_" + key, value);
            } else {
                editor.remove("requestFormPreference_" + key);
            }
        }
        editor.apply();
    }
}
