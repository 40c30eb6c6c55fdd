/*
 * Helpers for form error feedback and view transitions. Error watchers attach to input fields
 * whose tag is unset and set that tag to the error type. On a qualifying edit a watcher hides the
 * error, clears the tags and detaches itself, so a later attach call can attach again. Other
 * helpers animate a view's height open or closed, cross-fade two views, show or hide the soft
 * keyboard after a delay, check email syntax, and swap HTML link spans for LinkSpan instances.
 */
package com.aldevex.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.aldevex.ColorRes;
import com.aldevex.widgets.LinkSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ViewUtils
    {
    public enum ErrorType
        {
            Email, Generic, FirstName, LastName, Password, Phone,
        }

    /**
     * One watcher instance is shared by all the given fields. A field whose tag is already set is
     * skipped, so repeated calls do not stack watchers on a field that is still showing an error.
     */
    public static void attachErrorWatcher(final ErrorType type, final TextView errorTextView, final TextView... inputFields)
        {
        TextWatcher watcher = createWatcher(type, errorTextView, inputFields);
        for (TextView field : inputFields)
            {
            if (field.getTag() == null)
                {
                field.setTag(type);
                field.addTextChangedListener(watcher);
                }
            }
        }

    /**
     * Same scheme for a TextInputLayout: the watcher goes on its EditText and clears the layout's
     * error state instead of a separate error view. A null layout, or a layout with no EditText,
     * attaches nothing.
     */
    public static void attachLayoutErrorWatcher(final ErrorType type, final TextInputLayout input)
    {
        if (input != null) {
            TextWatcher watcher = createLayoutWatcher(type, input);
            TextView inputView = input.getEditText();
            if ((inputView != null) && (inputView.getTag() == null)) {
                inputView.setTag(type);
                inputView.addTextChangedListener(watcher);
            }
        }
    }

    public static void collapseView(final View view, final boolean andHide)
        {
        // The height comes from the last measure pass, so the view must already have been laid out
        // for the collapse to start from its real size.
        final int initialHeight = view.getMeasuredHeight();

        Animation a = new Animation()
            {
        @Override
        protected void applyTransformation(float progress, Transformation t)
            {
            // On the final frame the height is not changed, and the view is set GONE only if
            // andHide is true. Earlier frames shrink the height linearly; for example,
            // initialHeight 200 at progress 0.25 gives 150.
            if (progress == 1F)
                {
                if (andHide)
                    view.setVisibility(View.GONE);
                }
            else
                {
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.height = initialHeight - (int) (progress * initialHeight);
                view.requestLayout();
                }
            }

        @Override
        public boolean willChangeBounds()
            {
            return true;
            }
            };

        a.setDuration(250);
        view.startAnimation(a);
        }

    public static void crossFadeViews(final View viewToHideIn, final View viewToShowIn)
        {
        // The incoming view restarts from transparent and visible. setListener(null) removes any
        // end listener left on this view's reused property animator by an earlier hide, which
        // would otherwise set the view GONE when this fade ends.
        if (viewToShowIn != null)
            {
            viewToShowIn.clearAnimation();
            viewToShowIn.setAlpha(0F);
            viewToShowIn.setVisibility(View.VISIBLE);
            viewToShowIn.animate().alpha(1).setDuration(250).setListener(null);
            }
        if (viewToHideIn != null)
            {
            viewToHideIn.clearAnimation();
            viewToHideIn.animate().alpha(0).setDuration(250).setListener(new AnimatorListenerAdapter()
                {
                    @TargetApi(11)
                    @Override
                    public void onAnimationCancel(Animator animation)
                        {
                        animation.removeAllListeners();
                        }

                    @Override
                    public void onAnimationEnd(Animator animation)
                        {
                        // Setting GONE after the fade takes the view out of the layout as well as
                        // out of sight.
                        viewToHideIn.setVisibility(View.GONE);
                        }
                });
            }
        }

    public static CharSequence linkifyHtml(String html, LinkSpan.OnLinkClickListener listener)
        {
        // Html.fromHtml turns anchor tags into URLSpans. Each one is replaced by a LinkSpan with
        // the same URL, range and flags, so clicks go to the listener.
        SpannableStringBuilder ssb = new SpannableStringBuilder(Html.fromHtml(html));
        for (URLSpan span : ssb.getSpans(0, html.length(), URLSpan.class))
            {
            int start = ssb.getSpanStart(span);
            int end = ssb.getSpanEnd(span);
            int flags = ssb.getSpanFlags(span);
            ssb.setSpan(new LinkSpan(span.getURL(), listener), start, end, flags);
            ssb.removeSpan(span);
            }
        return ssb;
        }

    public static void hideError(TextView errorText, TextView... fields)
        {
        setErrorMessage(null, errorText, fields);
        }

    public static boolean isValidEmail(CharSequence target)
        {
        Pattern p = Pattern.compile(".+@.*\\..{2,}"); // make sure email looks somethingbetweenwords@domain.ext
        Matcher m = p.matcher(target);
        return m.matches();
        }

    // if message is null or empty, hide field
    public static void setErrorMessage(final String message, final TextView errorText, final TextView... fields)
        {
        final boolean show = !TextUtils.isEmpty(message);
        if (show)
            {
            // The text is replaced only when showing, so a hidden error view keeps its old
            // message. Every field is recolored either way: a fixed ARGB value on error, otherwise
            // the defaultTextColor resource.
            errorText.setText(message);
            }

        errorText.setVisibility(show ? View.VISIBLE : View.GONE);

        for (TextView field : fields)
            field.setTextColor(show ? 0xffda0000 : field.getResources().getColor(ColorRes.defaultTextColor));
        }

    /** Set a view to make VISIBLE and animate its height from zero to WRAP_CONTENT. */
    public static void expandView(final View view)
        {
        // The natural height is measured first; the view then starts at zero height and visible,
        // so it is seen growing from nothing.
        view.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targetHeight = view.getMeasuredHeight();

        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);

        Animation a = new Animation()
            {
        @Override
        protected void applyTransformation(float progress, Transformation t)
            {
            // Intermediate frames grow linearly; for example, targetHeight 300 at progress 0.5
            // gives 150. The final frame sets WRAP_CONTENT, so later content changes can still
            // resize the view.
            view.getLayoutParams().height = progress == 1F ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targetHeight * progress);
            view.requestLayout();
            }

        @Override
        public boolean willChangeBounds()
            {
            return true;
            }
            };

        a.setDuration(250);
        view.startAnimation(a);
        }

    private static TextWatcher createLayoutWatcher(final ErrorType type, final TextInputLayout input) {
        return new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int count, int after) {
                // Only Generic, Email and Password are checked here. For other types the error
                // never clears, so their watcher stays attached.
                switch (type) {
                    case Generic: {
                        if (!TextUtils.isEmpty(s)) {
                            input.setErrorEnabled(false);
                            clearTags();
                        }
                        break;
                    }
                    case Email: {
                        if (isValidEmail(s)) {
                            input.setErrorEnabled(false);
                            clearTags();
                        }
                        break;
                    }
                    case Password: {
                        // Six characters is the minimum length that clears a password error.
                        if (s.length() >= 6) {
                            input.setErrorEnabled(false);
                            clearTags();
                        }
                        break;
                    }
                }
            }

            // Clearing the tag lets attachLayoutErrorWatcher attach again later, and removing this
            // watcher stops further checks until then.
            protected void clearTags() {
                TextView inputView = input.getEditText();
                if (inputView != null) {
                    inputView.setTag(null);
                    inputView.removeTextChangedListener(this);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
    }

    private static TextWatcher createWatcher(final ErrorType type, final TextView errorTextView, final TextView... inputFields)
        {
        return new TextWatcher()
            {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            switch (type)
                {
                case Generic:
                    if (!TextUtils.isEmpty(s))
                        {
                        hideError(errorTextView, inputFields);
                        clearTags();
                        }
                    break;
                case Email:
                    if (isValidEmail(s))
                        {
                        hideError(errorTextView, inputFields);
                        clearTags();
                        }
                    break;
                case Password:
                    // With two or more fields, the error clears once the texts of the first two
                    // fields match, ignoring case, as with a password and its confirmation. With a
                    // single field it clears at six or more characters.
                    if (inputFields.length > 1)
                        {
                        if ((inputFields[0] != null) && (inputFields[1] != null)
                                && (String.valueOf(inputFields[0].getText())).equalsIgnoreCase(String.valueOf(inputFields[1].getText())))
                            {
                            hideError(errorTextView, inputFields);
                            clearTags();
                            }
                        }
                    else
                        {
                        if (s.length() >= 6)
                            {
                            hideError(errorTextView, inputFields);
                            clearTags();
                            }
                        }
                    break;
                // These types never clear the error, so their watcher stays attached.
                case FirstName:
                    break;
                case LastName:
                    break;
                case Phone:
                    break;
                default:
                    break;
                }
            }

        // Resets every field's tag and detaches this shared watcher from each field, undoing the
        // per-field attach in attachErrorWatcher.
        protected void clearTags()
            {
            for (TextView field : inputFields)
                {
                field.setTag(null);
                field.removeTextChangedListener(this);
                }
            }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

        @Override
        public void afterTextChanged(Editable s)
            {
            }
            };
        }

    public static void toggleKeyboard(Context context, View inputField, boolean show)
        {
        // Default delay of 200 ms before the keyboard request runs.
        toggleKeyboardDelayed(context, inputField, show, 200);
        }

    public static void toggleKeyboardDelayed(Context context, final View inputField, final boolean show, long delay)
        {
        // A null context or field does nothing. The focus change happens at once, while the
        // keyboard call is posted to the field's message queue to run after the delay.
        if (context != null && inputField != null)
            {
            final InputMethodManager immgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (show)
                {
                inputField.requestFocus();
                inputField.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                            {
                            immgr.showSoftInput(inputField, 0);
                            }
                    }, delay);
                }
            else
                {
                inputField.clearFocus();
                inputField.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                            {
                            immgr.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
                            }
                    }, delay);
                }
            }
        }
    }
