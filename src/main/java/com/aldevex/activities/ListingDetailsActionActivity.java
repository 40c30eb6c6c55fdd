/*
 * Shows a single listing-detail action full screen or, on large screens, as a sized dialog window.
 * onCreate reads a WidgetActionEvent from the "widgetAction" extra and picks the theme before
 * super.onCreate. It then restores the fragment saved under "fragment" or builds one in
 * createActionFragment. That fragment becomes currentDialog, which drives the title, options menu,
 * menu clicks and back handling. Photo editing starts another activity and finishes this one, and
 * URLs outside the app's base URL open in a Custom Tab, finishing this activity when the launch
 * succeeds. Title changes from in-app web pages update the title and are tracked under
 * webSourceName.
 */
package com.aldevex.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.aldevex.BaseApplication;
import com.aldevex.ColorRes;
import com.aldevex.DimenRes;
import com.aldevex.LayoutIds2;
import com.aldevex.Permissions;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.fragments.BaseDialogFragment;
import com.aldevex.fragments.BaseWebFragment;
import com.aldevex.fragments.CommuteTimeFragment;
import com.aldevex.fragments.MortgageCalculatorFragment;
import com.aldevex.fragments.MortgageRequestFormFragment;
import com.aldevex.fragments.PDFViewerFragment;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.listingdetails.models.Action;
import logging.core.Logger;

public class ListingDetailsActionActivity extends BaseActivity implements BaseWebFragment.PageTitleListener {
    /**
     * Analytics source label, set only for in-app web actions; while it is null, title changes are
     * not tracked.
     */
    private String webSourceName;
    /**
     * The fragment being shown; stays null when the action produced no fragment.
     */
    private BaseDialogFragment currentDialog;

    private static boolean isBaseUrl(String url) {
        String baseUrl = BaseApplication.getBaseUrl();
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(baseUrl)) {
            return false;
        }
        Uri target = Uri.parse(url);
        Uri base = Uri.parse(baseUrl);
        if (base.getHost() == null || base.getScheme() == null
                || !base.getScheme().equalsIgnoreCase(target.getScheme())
                || !base.getHost().equalsIgnoreCase(target.getHost())
                || base.getPort() != target.getPort()) {
            return false;
        }
        String basePath = base.getPath();
        if (TextUtils.isEmpty(basePath) || "/".equals(basePath)) {
            return true;
        }
        String targetPath = target.getPath();
        return targetPath != null && targetPath.startsWith(basePath);
    }

    /**
     * Action type 2 edits photos, 4 shows a PDF, 3 opens a web page and 7 opens the mortgage lead
     * form; without an action the widget type decides. Paths that leave this activity, and unknown
     * types, return null so no fragment is added.
     */
    private BaseDialogFragment createActionFragment(WidgetActionEvent event) {
        Action action = event.getAction();
        if (action != null) {
            if (action.getActionType() == 2) {
                Intent intent = new Intent(this, EditListingPhotosActivity.class);
                Bundle b = new Bundle();
                b.putString("editPhotoUrlConstant", action.getData().replace("photoupload://", ""));
                intent.putExtras(b);
                startActivity(intent);
                finish();

            } else if (action.getActionType() == 4) {
                PDFViewerFragment pdfFrag = PDFViewerFragment.newInstance(
                    event.getActionName(),
                    action.getTitle(),
                    event.getAnnotation()
                );
                this.setTitle(action.getTitle());

                return pdfFrag;

            } else if (action.getActionType() == 3) {
                // Only pages under the base URL load in the in-app web fragment with the action's
                // auth flag; every other URL goes to a Custom Tab.
                if (isBaseUrl(event.getActionName())) {
                    BaseWebFragment webFragment =
                        BaseWebFragment.createWithUrlAndAuth(event.getActionName(), action.isProtected());
                    webFragment.setUserAgent(action.getUserAgent());

                    String title = action.getTitle();
                    // Web page title can be overridden by action title
                    if (! TextUtils.isEmpty(title)) {
                        this.setTitle(title);
                    } else {
                        this.setTitle(StringIds.defaultWebTitle);
                    }

                    webFragment.setPageTitleListener(this);
                    // Source name reported with page title changes to analytics
                    webSourceName = action.getTitle();
                    if (webSourceName != null && webSourceName.matches("http://.*|https://.*")) {
                        webSourceName = "Other";
                    }
                    return webFragment;
                } else {
                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                    builder.setToolbarColor(ContextCompat.getColor(this, ColorRes.customTabToolbarColor));
                    builder.setShowTitle(true);
                    try {
                        CustomTabsIntent builtIntent = builder.build();
                        builtIntent.launchUrl(this, Uri.parse(event.getActionName()));
                        finish();
                    } catch (Exception ex) {
                        Logger.error(ex);
                    }
                }
            } else if (action.getActionType() == 7) {
                currentDialog = MortgageRequestFormFragment.newInstance(event.getAnnotation());
                setTitle(currentDialog.getTitleResId());

                HsAnalytics.trackEvent(
                    "mortgage calculator",
                    "open lead form",
                    null,
                    null,
                    null,
                    event.getAnnotation()
                );
                return currentDialog;
            }
        } else {
            // The commute close listener goes through onBackPressed so currentDialog still gets a
            // chance to handle back.
            switch (event.getWidgetType()) {
                case CommuteTime:
                    BaseDialogFragment commuteFrag = CommuteTimeFragment.createInstanceWithOptions(true,
                        new CommuteTimeFragment.CommuteTimeCloseListener() {
                            @Override
                            public void onClose(BaseDialogFragment fragment) {
                                ListingDetailsActionActivity.this.onBackPressed();
                            }
                        });
                    setTitle(commuteFrag.getTitleResId());
                    return commuteFrag;

                case MortgageCalc:
                    BaseDialogFragment mortgageFrag = MortgageCalculatorFragment.newInstanceWithOptions(event.getAnnotation(), true);
                    setTitle(mortgageFrag.getTitleResId());
                    return mortgageFrag;

                default:
                    break;
            }
        }
        return null;
    }

    /**
     * Reattaches this activity as page-title listener on a restored web fragment, which
     * createActionFragment would otherwise have set.
     */
    private BaseDialogFragment restoreDialogFragment(Bundle state) {
        Fragment fragment = getSupportFragmentManager().getFragment(state, "fragment");
        if (fragment == null) {
            return null;
        }
        BaseDialogFragment dialog = (BaseDialogFragment)fragment;
        if (dialog instanceof BaseWebFragment) {
            ((BaseWebFragment)dialog).setPageTitleListener(this);
        }
        return dialog;
    }

    /**
     * The dialog theme is used only on large screens, and then when the extra asks for it or the
     * widget is MortgageCalc or CommuteTime.
     */
    private boolean shouldUseDialogTheme(WidgetActionEvent event, boolean useDialogTheme) {
        return BaseApplication.isLargeScreenEnabled() && (
            useDialogTheme ||
            event.getWidgetType() == WidgetType.MortgageCalc ||
            event.getWidgetType() == WidgetType.CommuteTime
        );
    }

    @Override
    public void onPageTitleChanged(String title, String url) {
        setTitle(title);
        if (webSourceName != null) {
            HsAnalytics.trackEvent("web integration", webSourceName, url);
        }
    }

    @Override
    public void onBackPressed() {
        // The current fragment gets the first chance to consume back; a true result stops the
        // activity from closing.
        if ((currentDialog != null) && (currentDialog.onBackPressed())) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        BaseDialogFragment fragment;
        int sdkVersion = Build.VERSION.SDK_INT;

        WidgetActionEvent event = getIntent().getParcelableExtra("widgetAction");

        boolean useDialogTheme = shouldUseDialogTheme(event,
            getIntent().getBooleanExtra("useDialogTheme", false));

        // The theme is set before super.onCreate and setContentView so it applies to the inflated
        // views; the orientation lock is applied only in full-screen mode on Android O and later.
        if (! useDialogTheme) {
            setTheme(Permissions.activityTheme);
            if (sdkVersion >= Build.VERSION_CODES.O) {
                setOrientationLock(true);
            }
        }

        super.onCreate(savedInstanceState);

        setContentView(LayoutIds2.activityListingDetailsAction);

        if (useDialogTheme) {
            int maxDimen = getResources().getDimensionPixelSize(
                DimenRes.dialogMaxWidth);
            DisplayMetrics display = getResources().getDisplayMetrics();
            // Example: a width of 1200 px gives 1140, capped to a dialogMaxWidth of, say, 900.
            // Math.max then keeps 900 over the negative MATCH_PARENT or WRAP_CONTENT constants.
            int desiredDimen = (int)(display.widthPixels * 0.95);
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.width = Math.max(attrs.width, Math.min(maxDimen, desiredDimen));
            getWindow().setAttributes(attrs);

        } else {
            if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
                // In full-screen mode the current status bar colour is darkened, on Lollipop and
                // later only.
                darkenStatusBar(getWindow().getStatusBarColor());
            }
        }

        Toolbar toolbar = (Toolbar)findViewById(ViewIds.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        boolean createFragment = true;

        // The saved title and fragment are restored; if no fragment comes back, a fresh one is
        // built from the intent's event.
        if (savedInstanceState != null) {
             String title = savedInstanceState.getString("title");
             if (!TextUtils.isEmpty(title)) {
                 setTitle(title);
             }
             fragment = restoreDialogFragment(savedInstanceState);
             if (fragment != null) {
                 createFragment = false;
                 currentDialog = fragment;
             }
        }

        if (createFragment) {
            currentDialog = createActionFragment(event);
        }

        if (currentDialog != null) {
            // The options menu is rebuilt whenever the fragment declares a menu resource.
            if (currentDialog.getOptionsMenuResId() != 0) {
                invalidateOptionsMenu();
            }
            // A restored fragment is already in the fragment manager, so only a newly built one is
            // added, tagged with its screen name.
            if (createFragment) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(ViewIds.fragmentContainer, currentDialog, currentDialog.getScreenName());
                ft.commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (currentDialog != null && currentDialog.getOptionsMenuResId() != 0) {
            getMenuInflater().inflate(currentDialog.getOptionsMenuResId(), menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up pops the fragment back stack and finishes only when there is nothing to pop.
            if (!getSupportFragmentManager().popBackStackImmediate()) {
                finish();
            }
            return true;
        }
        // Other items go to the fragment; the result is false when there is none or it does not
        // handle the item.
        return (currentDialog != null && currentDialog.onMenuItemClicked(item));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The title is saved so a recreated activity shows it before any fragment sets its own.
        outState.putString("title", (String)getTitle());
        if (currentDialog != null) {
            // Stores a fragment reference that restoreDialogFragment reads back with the same
            // "fragment" key.
            getSupportFragmentManager().putFragment(outState, "fragment", currentDialog);
        }
    }
}
