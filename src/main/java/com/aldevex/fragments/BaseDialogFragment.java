/*
 * Base dialog fragment that can either build an AlertDialog around a subclass's content view or
 * act as a standard dialog or embedded fragment, chosen by alertDialogMode. onAttach picks a theme
 * from that mode and wraps the activity with it. onCreateView or createAlertDialog then inflate
 * the subclass content with that theme, and onDetach drops it. Title and mode are saved and
 * restored across recreation. Helper methods show tinted alert and blocking dialogs, track the
 * last one so onDestroyView can dismiss it, and route users to a login activity. A host activity
 * implementing DialogHostListener is told when a dialog attaches and detaches.
 */
package com.aldevex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.aldevex.ColorRes;
import com.aldevex.Permissions;
import com.aldevex.StringIds;
import com.aldevex.activities.AgentLoginActivity;
import com.aldevex.activities.ChatOnBoardingActivity;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.config.BrandConfig;

import java.lang.reflect.Field;

import logging.core.Logger;

public abstract class BaseDialogFragment extends DialogFragment
    implements DialogInterface.OnKeyListener
{
    static {
        try {
            // Make the child fragment manager field accessible through reflection.
            Field field = Fragment.class.getDeclaredField("mChildFragmentManager");
            field.setAccessible(true);
        } catch (NoSuchFieldException e) {
            Logger.error("Error getting mChildFragmentManager field", e);
        }
    }

    public interface DialogHostListener {
        void onDialogAttached();
        void onDialogDetached();
    }

    private String title;
    private ContextThemeWrapper themeWrapper;
    private boolean alertDialogMode;
    private boolean softInputAdjust;
    /**
     * Set only when the attaching activity implements DialogHostListener; stays null otherwise, so
     * callbacks are skipped.
     */
    private DialogHostListener hostListener;

    // Track the Alert Dialog that was shown so that
    // we can remove it if onDestroyView is called.
    private AlertDialog alertDialog;

    protected BaseDialogFragment() {}

    /**
     * Get the string resource only if the fragment is attached to an activity.
     *
     * @param resId Id of the string resource to retrieve
     * @return The given resource string, null if no parent activity.
     */
    protected String getStringIfAttached(int resId) {
        return getActivity() != null ? getString(resId) : null;
    }

    public int getDialogStyle() {
        // Phone layouts use getPhoneStyle, others getTabletStyle; subclasses override either to
        // change the value per form factor.
        return FragmentTransactions.isPhoneLayout()
            ? getPhoneStyle()
            : getTabletStyle();
    }

    public int getTabletStyle() {
        return FragmentTransactions.DEFAULT_CONTAINER_ID;
    }

    public int getPhoneStyle() {
        return FragmentTransactions.FALLBACK_CONTAINER_ID;
    }

    public boolean isAlertDialog() {
        return alertDialogMode;
    }

    protected void dismissDialog() {
        // Alert-mode dialogs close themselves; otherwise the fragment is shown in a container, so
        // closing is handed to the fragment manager as a back press.
        if(isAlertDialog()) {
            dismiss();
        } else {
            FragmentTransactions.handleBackPress(getFragmentManager());
        }
    }

    public void setDialogTitle(String title) {
        // Stored so createAlertDialog, createStandardDialog and onSaveInstanceState see it; a
        // dialog that already exists is updated at once.
        this.title = title;
        if (getDialog() != null) {
            getDialog().setTitle(title);
        }
    }

    protected abstract View createContentView(LayoutInflater inflaterToUse, ViewGroup container, Bundle savedInstanceState);

    public abstract String getScreenName();

    public abstract int getTitleResId();

    public boolean isDismissible() {
        return true;
    }

    public boolean onBackPressed() {
        return false;
    }

    protected void setSoftInputAdjust(boolean softInputAdjust) {
        this.softInputAdjust = softInputAdjust;
    }

    public void setAlertDialogMode(boolean isAlert) {
        alertDialogMode = isAlert;
    }

    public int getOptionsMenuResId() {
        return 0;
    }

    protected void showMessage(final int titleId, final int messageId) {
        showMessageDialog(titleId, messageId, false);
    }

    protected void showMessageDialog(final int titleId, final int messageId, final boolean finish) {
        String title = getStringIfAttached(titleId);
        String message = getStringIfAttached(messageId);
        // Titles and messages resolve to null while detached, and showAlertDialog then shows
        // nothing.
        showAlertDialog(title, message, finish);
    }

    protected void showDefaultErrorDialog(int messageId, final boolean finish) {
        showMessageDialog(StringIds.errorTitle, messageId, finish);
    }

    protected void showAlertDialog(String title, String message, final boolean finish) {
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), Permissions.alertBuilderTheme);
            builder.setTitle(title)
                    .setMessage(message)
                    .setNeutralButton(getString(StringIds.okButton), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // With finish set, pressing OK also closes this fragment, not just the
                            // alert.
                            if (finish) {
                                dismissDialog();
                            }
                        }
                    });

            // Kept in the field so onDestroyView can dismiss it; a later alert replaces the
            // reference. The tint is applied after show so it reaches the created views.
            alertDialog = builder.create();
            alertDialog.show();
            BrandConfig brandConfig = BrandConfig.getInstance();
            int faintBlueColor = getResources().getColor(ColorRes.dialogTint);
            brandConfig.tintDialog(getResources(), alertDialog, faintBlueColor);
        }
    }

    protected void showErrorMessage(String message, final boolean finish) {
        final String title = getStringIfAttached(StringIds.errorTitle);
        this.showAlertDialog(title, message, finish);
    }

    /**
     * Shows a blocking dialog with the given title and message resources.
     *
     * @param titleId Title for the dialog
     * @param messageId Message for the dialog
     */
    protected void showStringErrorDialog(int titleId, int messageId) {
        if (getActivity() != null) {
            String message = getActivity().getString(messageId);
            showBlockingDialog(titleId, message);
        }
    }

    protected void showBlockingDialog(int title, final String errorMessage) {
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), Permissions.alertBuilderTheme);
            builder.setTitle(title)
                    .setMessage(errorMessage)
                    .setNeutralButton(StringIds.okButton, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openLoginScreen();
                        }
                    }).setCancelable(false);

            alertDialog = builder.create();
            alertDialog.show();
            BrandConfig brandConfig = BrandConfig.getInstance();
            int faintBlueColor = getResources().getColor(ColorRes.dialogTint);
            brandConfig.tintDialog(getResources(), alertDialog, faintBlueColor);
        }
    }

    /**
     * Forwards the user to the login screen, depending on whether chat is enabled.
     */
    protected void openLoginScreen() {
        if (getActivity() != null) {
            // The mraEnableChat brand flag picks the chat onboarding activity; otherwise the agent
            // login activity is used.
            Class<?> loginClass = BrandConfig.getInstance().getBoolean("mraEnableChat")
                    ? ChatOnBoardingActivity.class
                    : AgentLoginActivity.class;
            Intent loginIntent = new Intent(getActivity(), loginClass);
            // CLEAR_TASK with the intent's new-task semantics clears the existing activity stack
            // so the user cannot go back past login.
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            getActivity().startActivityForResult(loginIntent, 1);
        }
    }

    @Override
    public Context getContext() {
        // Below API 23 the activity is returned instead of the fragment's own context.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? super.getContext() : getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return alertDialogMode
            ? createAlertDialog(savedInstanceState)
            : createStandardDialog(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The theme is fixed at attach time, so setAlertDialogMode must be called before attaching
        // for the theme to match the dialog built later.
        int themeToUse = alertDialogMode
                ? Permissions.alertDialogTheme
                : Permissions.dialogTheme;
            themeWrapper = new ContextThemeWrapper(activity, themeToUse);

        if (activity instanceof DialogHostListener) {
            this.hostListener = (DialogHostListener) activity;
        }

        if (hostListener != null) {
            hostListener.onDialogAttached();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title");
            if(TextUtils.isEmpty(title)) {
                // A missing or empty saved title is normalised to "", which the create methods
                // treat as no title.
                title = "";
            }
            alertDialogMode = savedInstanceState.getBoolean("alert_dialog");
        }
    }

    /**
     * Inflates the content view with the themed context, unless the
     * super implementation is used for the alert dialog mode.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // When shown as an alert dialog, the content is inflated in createAlertDialog instead, so
        // it is not inflated twice here. When embedded (getShowsDialog false), content is inflated
        // even in alert mode.
        if (getShowsDialog() && alertDialogMode) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        // The clone uses the themed wrapper from onAttach, so subclass layouts get the dialog
        // theme.
        LayoutInflater layoutInflater = inflater.cloneInContext(themeWrapper);
        return createContentView(layoutInflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Dismiss any alert dialog that is still showing.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }

        if ((getDialog() != null) && getRetainInstance()) {
            // For a retained instance, clears the dismiss message so destroying the view on
            // recreation is not reported as a dismissal.
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        themeWrapper = null;

        if(hostListener != null) {
            hostListener.onDialogDetached();
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Only the key-up of Back is passed on, so onBackPressed runs once per press. Its default
        // false lets the dialog handle Back normally.
        return (keyCode == KeyEvent.KEYCODE_BACK)
            && (event.getAction() == KeyEvent.ACTION_UP)
            && onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", title);
        outState.putBoolean("alert_dialog", alertDialogMode);
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.debug("onStart() was called");
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && getDialog() != null) {
            // Tint the dialog elements on pre-Lollipop devices.
            BrandConfig brandConfig = BrandConfig.getInstance();
            Resources res = getResources();
            int faintBlueColor = getResources().getColor(ColorRes.dialogTint);
            brandConfig.tintDialog(res, getDialog(), faintBlueColor);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.debug("onStop() was called");
    }

    /**
     * Create the dialog when in alert dialog mode,
     * used so that we can tweak the soft input if we need to.
     *
     * @param savedInstanceState Any retained data that was saved.
     * @return Dialog instance
     */
    protected Dialog createAlertDialog(Bundle savedInstanceState) {
        // Requires onAttach to have run, since themeWrapper is null before attach and after
        // detach.
        AlertDialog.Builder builder = new AlertDialog.Builder(themeWrapper, Permissions.alertBuilderTheme);
        View view = createContentView(LayoutInflater.from(themeWrapper), null, savedInstanceState);
        builder.setView(view);
        builder.setOnKeyListener(this);
        // The title is set only when non-empty, so an empty restored title gives no title bar.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }

        // Hook for subclasses to add buttons or listeners before the dialog is built.
        configureAlertBuilder(builder);
        Dialog dialog = builder.create();

        if (dialog != null && softInputAdjust) {
            // Clearing these window flags lets the dialog's input fields take focus and bring up
            // the keyboard, which SOFT_INPUT_STATE_VISIBLE then shows on open.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        return dialog;
    }

    protected void configureAlertBuilder(AlertDialog.Builder builder) {}

    protected Dialog createStandardDialog(Bundle savedInstanceState) {
        // If we don't have a title, make sure we don't draw a default title.
        int dialogStyle = TextUtils.isEmpty(title)
            ? STYLE_NO_TITLE
            : STYLE_NORMAL;

        // Must run before super.onCreateDialog, which builds the dialog from the style and theme
        // set here.
        setStyle(dialogStyle, Permissions.dialogTheme);
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        if(!TextUtils.isEmpty(title)) {
            dialog.setTitle(title);
        }

        return dialog;
    }

    public boolean onMenuItemClicked(MenuItem menuItem) {
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Screen tracking happens only for subclasses returning a non-null label from
        // getAnalyticsLabel.
        if (getAnalyticsLabel() != null && getActivity() != null) {
            HsAnalytics.trackScreen(getActivity(), getAnalyticsLabel());
        }
    }

    /**
     * Subclasses can override this method to force the fragment to use a specific label for analytics.
     *
     * @see #onAttach(Context)
     */
    protected String getAnalyticsLabel() {
        return null;
    }
}
