/*
 * Builds a top bar by inflating a layout into this RelativeLayout and then wiring whichever child
 * views the layout provides (title, subtitle, nav icon, logo, back button, button container, menu
 * and MLS switcher), with BrandConfig flags deciding whether office branding and MLS switching are
 * set up. The bar runs in drawer mode or back-navigation mode, switched by resetToDrawer and
 * setBackNavigation. The isBackNavigation flag decides which listener callback a tap on the menu
 * view fires. The titleText field holds the default title that drawer mode restores. Instance
 * state saves the mode and the visible title so back mode can be rebuilt, and choosing another MLS
 * from the popup posts a ToggleEvent on the event bus.
 */
package com.aldevex.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.aldevex.AttrDefaults;
import com.aldevex.ColorRes;
import com.aldevex.DrawableIds2;
import com.aldevex.LayoutIds2;
import com.aldevex.StringIds;
import com.aldevex.StyleableAttrs;
import com.aldevex.ViewIds;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.EventBusHelper;
import com.aldevex.events.ToggleEvent;
import com.aldevex.models.MLS;
import com.aldevex.login.AgentSession;
import com.aldevex.util.DrawableUtil;

/**
 * Navigation bar with a drawer/back button, a title and an MLS branding logo.
 */
public class NavigationBar extends RelativeLayout {

    /**
     * Cast to TextView in initViews; a tap on it fires onTitleClicked, and it is hidden in back
     * mode and shown again by resetToDrawer.
     */
    private View backButtonView;
    private ImageView logoView;
    private ImageView navIconView;
    /**
     * Its children are hidden all at once by setButtonsHidden, or found by enum tag in
     * setButtonVisible.
     */
    private LinearLayout buttonContainer;

    /**
     * True from setBackNavigation until resetToDrawer; it is also saved to and restored from
     * instance state.
     */
    private boolean isBackNavigation;
    /**
     * Once hideLogo sets this, setBrandingVisible stops touching logoView; nothing in this class
     * clears it.
     */
    private boolean logoHidden;

    private Drawable backIcon;
    private Drawable drawerIcon;
    private NavigationBarListener listener;
    /**
     * Default title that resetToDrawer shows and that setTitleAndSubtitle falls back to.
     * Initialization writes it in order: the XML override, then the brand name if office branding
     * is on, then the current MLS name if applyMls gets an MLS, so the last one set wins.
     */
    private String titleText;
    private TextView titleView;
    private TextView subtitleView;

    /**
     * Read and written only by the instance-state methods, where it is stored as its constant
     * name, or as an empty string when null.
     */
    private NavBarButtonType buttonType;

    public NavigationBar(Context context, AttributeSet attrs) {
        // Passes the library's default style attribute so themed values apply when the XML names
        // no style.
        this(context, attrs, AttrDefaults.navigationBarStyle);
    }

    public NavigationBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // read attribute overrides
        final TypedArray navBarAtts = context.obtainStyledAttributes(attrs, StyleableAttrs.NavigationBar, defStyle, 0);
        // Either value is null when neither the XML nor the style supplies it; initViews checks
        // both before using them.
        final Drawable logoDrawable = navBarAtts.getDrawable(StyleableAttrs.NavigationBar_logo);
        final String titleOverride = navBarAtts.getString(StyleableAttrs.NavigationBar_titleText);
        navBarAtts.recycle();

        // initialize all of the view elements
        initViews(context, logoDrawable, titleOverride);
    }

    /**
     * Returns null when the view is null or not a TextView, so the saved title can be null.
     */
    private String getViewText(View v) {
        if (v != null && v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }

        return null;
    }

    /**
     * Looks for a view in the button container with a tag matching the button type
     * and sets the view to be visible/invisible accordingly.
     *
     * @param buttonTag The tag associated with the view to toggle visible/invisible
     * @param visible   The visibility requested
     */
    public void setButtonVisible(NavBarButtonType buttonTag, boolean visible) {
        if (buttonContainer != null) {
            // findViewWithTag compares tags with equals, so a child matches only if its tag is the
            // enum constant itself; the cast assumes the match is an ImageView.
            ImageView button = (ImageView) buttonContainer.findViewWithTag(buttonTag);
            if (button != null) {
                button.setVisibility(visible ? VISIBLE : GONE);
            }
        }
    }

    private void setButtonsHidden(boolean isHidden) {
        if (buttonContainer != null) {
            View child;
            // Only changes the children; the container's own visibility is left as it is.
            for (int i = 0; i < buttonContainer.getChildCount(); i++) {
                child = buttonContainer.getChildAt(i);

                if (child != null) {
                    child.setVisibility(isHidden ? View.GONE : View.VISIBLE);
                }
            }
        }
    }

    private void initViews(Context context, Drawable logoDrawable, String titleOverride) {

        // inflate the layout
        inflate(context, LayoutIds2.navigationBar, this);

        // nothing else to set up in the layout editor
        if (isInEditMode()) {
            // In the layout editor this returns before any view or config lookup, so every field
            // stays null and the null checks in later methods make them no-ops.
            return;
        }

        buttonContainer = (LinearLayout) findViewById(ViewIds.navBarButtons);
        BrandConfig config = BrandConfig.getInstance();
        int foregroundColor = ContextCompat.getColor(context, ColorRes.navBarForeground);

        // initialize the back icon
        backIcon = DrawableUtil.loadTintedDrawable(context, DrawableIds2.icBack, foregroundColor);

        // allow clients to set the titles
        titleView = (TextView) findViewById(ViewIds.navBarTitle);
        if (titleView != null) {
            titleText = titleOverride;
            titleView.setText(titleOverride);
        }
        subtitleView = (TextView) findViewById(ViewIds.navBarSubtitle);

        // initialize the nav icon
        navIconView = (ImageView) findViewById(ViewIds.navBarIcon);
        if (navIconView != null) {
            drawerIcon = DrawableUtil.loadTintedDrawable(context, DrawableIds2.icDrawer, foregroundColor);
            navIconView.setImageDrawable(drawerIcon);
            // The string tag records which icon is shown; setBackNavigation swaps it to "ic_back".
            navIconView.setTag("ic_drawer");
        }

        logoView = (ImageView) findViewById(ViewIds.navBarLogo);
        if (logoView != null) {
            if (logoDrawable != null) {
                logoView.setImageDrawable(logoDrawable);
            }

            // With this flag the logo wraps its content and the title spacer is removed, leaving
            // room for the logo instead of the title.
            if (config.getBoolean("hideNavTitle")) {
                // resize logo
                ViewGroup.LayoutParams layoutParams = logoView.getLayoutParams();
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                logoView.setLayoutParams(layoutParams);

                // hide unwanted views
                View titleSpacerView = findViewById(ViewIds.navBarTitleSpacer);
                if (titleSpacerView != null) {
                    titleSpacerView.setVisibility(GONE);
                }
            }
        }

        // initialize the back button
        backButtonView = findViewById(ViewIds.navBarBackButton);
        if (backButtonView != null) {

            // initialize the selector drawable
            StateListDrawable selector = config.createStateDrawable(context, DrawableIds2.titleSelectorNormal,
                    DrawableIds2.titleSelectorPressed, foregroundColor, foregroundColor);

            // we have to manually set the color here, or else it will not be in the selected state
            (((TextView) backButtonView)).setTextColor(foregroundColor);

            // The pressed/normal selector is attached as a left drawable only when the layout has
            // no button container.
            if (buttonContainer == null) {
                (((TextView) backButtonView)).setCompoundDrawablesWithIntrinsicBounds(selector, null, null, null);
            }

            backButtonView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Taps made before setNavigationBarListener are ignored.
                    if (listener != null) listener.onTitleClicked();
                }

            });
        }

        // Handle office-level branding
        if (config.getBoolean("mraOfficeBrandingEnabled")) {
            // Hides the static logo for good through logoHidden, then makes the brand name the
            // default title.
            hideLogo();
            setupOfficeBranding();
        }

        // Handle MLS switching UI (if required)
        if (config.getBoolean("mraMlsSwitchingEnabled")) {
            setupMlsSwitching();
            // Runs after office branding, so a non-null current MLS replaces the brand name in
            // titleText.
            applyMls(AgentSession.getInstance().getCurrentMls());
        }

        // set up the refine search
        View menu = findViewById(ViewIds.navBarMenu);

        // The same view acts as back in back mode and as refine search in drawer mode.
        if (menu != null)
            menu.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        if (isBackNavigation) {
                            listener.onBackRequested();
                        } else {
                            listener.onRefineSearchRequested();
                        }
                    }
                }

            });
    }

    private void setupMlsSwitching() {
        View btn = findViewById(ViewIds.navBarSwitchMls);

        if (btn != null) {
            // set visibility to be visible
            btn.setVisibility(View.VISIBLE);

            // handle the click button
            btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMlsMenu(v);
                }
            });
        }
    }

    private void setupOfficeBranding() {
        View btn = findViewById(ViewIds.navBarOfficeBranding);

        if (btn != null) {
            btn.setVisibility(View.VISIBLE);
        }
        // The brand name is stored but not displayed here; it shows when resetToDrawer runs or
        // when setTitleAndSubtitle falls back.
        titleText = BrandConfig.getInstance().getBrandName();
    }

    /**
     * true shows the downloaded MLS logo and hides the static logo, title spacer and office
     * branding view; false does the reverse. For example, applyMls with an empty logo URL passes
     * false, so the web logo goes and the static logo (unless logoHidden), spacer and office
     * branding view show.
     */
    private void setBrandingVisible(boolean visible) {
        // show or hide the downloaded MLS logo
        WebImage web = (WebImage) findViewById(ViewIds.navBarMlsLogo);
        if (web != null) {
            web.setVisibility(visible ? View.VISIBLE : GONE);
        }

        // the static logo is shown only when the MLS logo is hidden
        if (logoView != null && !logoHidden) {
            logoView.setVisibility(visible ? GONE : View.VISIBLE);
        }

        View titleSpacerView = findViewById(ViewIds.navBarTitleSpacer);
        if (titleSpacerView != null) {
            titleSpacerView.setVisibility(visible ? GONE : View.VISIBLE);
        }

        View officeBrandingView = findViewById(ViewIds.navBarOfficeBranding);
        if (officeBrandingView != null) {
            officeBrandingView.setVisibility(visible ? GONE : View.VISIBLE);
        }
    }

    /**
     * Hides the portion of the navigation bar containing your MLS logo.
     */
    public void hideLogo() {
        // The flag is set before the view is hidden so that later setBrandingVisible calls don't
        // show the logo again.
        logoHidden = true;
        if (logoView != null) {
            logoView.setVisibility(GONE);
        }
    }

    /**
     * Allows clients to control the visibility of the button container at the bottom of this view.
     *
     * @param visible true hides the container, false shows it
     */
    public void setButtonContainerVisible(boolean visible) {
        if (buttonContainer != null) {
            // The flag is inverted, so setBackNavigation's call with false makes the container
            // visible.
            buttonContainer.setVisibility(visible ? GONE : View.VISIBLE);
        }
    }

    /**
     * Grows the height and the top padding by the same amount, so the content keeps its height and
     * moves down. For example, diff 24 on a height of 56 gives a height of 80 and top padding
     * raised by 24; a negative diff shrinks both. Layout params must already be set.
     */
    public void adjustHeight(int diff) {
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height += diff;
        setLayoutParams(params);
        setPadding(getPaddingLeft(), getPaddingTop() + diff, getPaddingRight(), getPaddingBottom());
    }

    public void resetToDrawer() {
        // Does nothing when the layout has no title view, and then isBackNavigation stays as it
        // was.
        if (titleView != null) {
            setTitle(titleText);

            setButtonsHidden(true);

            if (backButtonView != null) {
                backButtonView.setVisibility(VISIBLE);
            }

            if (navIconView != null) {
                navIconView.setImageDrawable(drawerIcon);
                navIconView.setTag("ic_drawer");
            }

            // Re-reads the flag each time; applyMls may replace the title just set and update
            // titleText.
            if (BrandConfig.getInstance().getBoolean("mraMlsSwitchingEnabled")) {
                applyMls(AgentSession.getInstance().getCurrentMls());
            }

            isBackNavigation = false;
        }
    }

    public void setBackNavigation(String parentTitle) {
        // Steps run in order: parent title, button container shown, branding hidden, MLS switch
        // button hidden by its enum tag, back button removed, back arrow on the nav icon, then the
        // flag is set.
        if (titleView != null) {
            setTitle(parentTitle);
            setButtonContainerVisible(false);

            setBrandingVisible(false);

            setButtonVisible(NavBarButtonType.SwitchMls, false);

            if (backButtonView != null) {
                backButtonView.setVisibility(GONE);
            }

            if (navIconView != null) {
                // Stops any running animation on the icon before its drawable is swapped.
                navIconView.clearAnimation();
                navIconView.setImageDrawable(backIcon);
                navIconView.setTag("ic_back");
            }

            isBackNavigation = true;
        }
    }

    public void setBackNavigation(int parentTitleResourceId) {
        // A resource id of 0 is ignored, leaving the bar unchanged.
        if (parentTitleResourceId != 0) {
            setBackNavigation(getResources().getString(parentTitleResourceId));
        }
    }

    public void setNavigationBarListener(NavigationBarListener listener) {
        this.listener = listener;
    }

    public void setTitle(String title) {
        // Passing a null subtitle hides the subtitle view.
        setTitleText(title, null);
    }

    /**
     * Shifts the navigation icon while the drawer opens/closes
     *
     * @param slideOffset drawer offset
     */
    public void setDrawerOffset(float slideOffset) {
        if (navIconView != null) {
            // The icon slides left by up to half its width as the drawer opens; for example, a
            // width of 48 at offset 0.5 gives -0.5 * 0.5 * 48 = -12.
            float dX = -slideOffset * 0.5f * navIconView.getWidth();
            navIconView.setTranslationX(dX);
        }
    }

    /**
     * Allows clients to set the title and subtitle to whatever value they want.  A null
     * title clears the title; a null or empty subtitle hides the subtitle.
     *
     * @param title    The title text to set in the navigation bar
     * @param subtitle The subtitle text to set in the navigation bar
     */
    public void setTitleText(final CharSequence title, final CharSequence subtitle) {
        if (titleView != null) {
            if (title != null) {
                titleView.setText(title);
            } else {
                titleView.setText("");
            }
        }

        if (subtitleView != null) {
            if (subtitle == null || subtitle.length() == 0) {
                subtitleView.setVisibility(GONE);
            } else {
                subtitleView.setVisibility(VISIBLE);
                subtitleView.setText(subtitle);
            }
        }
    }

    @TargetApi(11)
    protected void showMlsMenu(View anchor) {
        // Each menu item id is an MLS id, and the label is the format string filled with the MLS
        // code and annotation count; the current MLS is checked.
        PopupMenu popup = new PopupMenu(getContext(), anchor);

        final int selectedId = AgentSession.getInstance().getCurrentMlsId();
        final Context context = anchor.getContext();
        final String menuTitleFormat = context.getString(StringIds.mlsMenuItemFormat);

        Menu menu = popup.getMenu();
        menu.clear();
        String menuItemText;
        MenuItem item;
        for (MLS cmls : AgentSession.getInstance().getMlsList()) {
            menuItemText = String.format(menuTitleFormat, cmls.getMlsCode(), cmls.getAnnotationCount());
            item = menu.add(Menu.NONE, cmls.getMlsId(), Menu.NONE, menuItemText);

            if (cmls.getMlsId() == selectedId) {
                item.setChecked(true);
            }
        }

        // Group Menu.NONE holds every item added above; exclusive checking makes them act as radio
        // buttons.
        menu.setGroupCheckable(Menu.NONE, true, true);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // Choosing the MLS already selected posts nothing.
                if (item.getItemId() != selectedId) {
                    postMlsSelected(item.getItemId());
                }

                return false;
            }
        });
        popup.show();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable in) {
        Bundle bundle;
        Parcelable superState;
        // Only a Bundle carries this class's keys; any other Parcelable goes straight to the
        // superclass.
        if (in instanceof Bundle) {
            bundle = (Bundle) in;
            superState = bundle.getParcelable("instanceState");
            isBackNavigation = bundle.getBoolean("restoreIsBackNavigation");
            if (isBackNavigation) {
                String buttonTypeStr = bundle.getString("restoreButtonType");
                if (!TextUtils.isEmpty(buttonTypeStr)) {
                    // valueOf throws on a name that matches no constant; an empty string is
                    // skipped by the check above.
                    buttonType = NavBarButtonType.valueOf(buttonTypeStr);
                }
                // Back mode is rebuilt with the title that was visible when state was saved;
                // drawer mode is not reapplied.
                setBackNavigation(bundle.getString("restoreTitleText"));
            }
        } else {
            superState = in;
        }
        super.onRestoreInstanceState(superState);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The keys here must match those read in onRestoreInstanceState.
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putString("restoreTitleText", getViewText(this.titleView));
        bundle.putBoolean("restoreIsBackNavigation", isBackNavigation);
        bundle.putString("restoreButtonType", buttonType != null ? buttonType.toString() : "");
        return bundle;
    }

    protected void postMlsSelected(int mlsId) {
        // Protected so a subclass can handle MLS selection differently.
        EventBusHelper.postEvent(new ToggleEvent(mlsId));
    }

    public void applyMls(MLS mls) {

        // A null MLS leaves the bar unchanged.
        if (mls != null) {
            loadLogo(mls.getOfficeLogoUrl());
            setSecondaryText(mls.getMlsCode());
            // Runs before titleText is updated below, so its fallback uses the previous default
            // title.
            setTitleAndSubtitle(mls.getMlsName(), mls.getOfficeName());
            // An MLS with no office logo URL shows the static logo and office branding instead.
            setBrandingVisible(!TextUtils.isEmpty(mls.getOfficeLogoUrl()));
            titleText = mls.getMlsName();
        }
    }

    private void setTitleAndSubtitle(CharSequence title, CharSequence subtitle) {
        // fall back to the default title when either value is missing
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(subtitle)) {
            // If either value is empty, both are replaced: for example, an MLS name with an empty
            // office name shows titleText instead of the MLS name.
            title = titleText;
            subtitle = "";
        }

        // Populate MLS name field
        if (titleView != null) {
            titleView.setText(title);
        } else {
            // This local is a view and hides the field of the same name. With no main title view,
            // the MLS name view shows the title only when a subtitle exists, and the brand name
            // otherwise.
            TextView titleText = (TextView) findViewById(ViewIds.navBarMlsName);
            if (titleText != null) {
                if (!TextUtils.isEmpty(subtitle)) {
                    titleText.setText(title);
                } else {
                    titleText.setText(BrandConfig.getInstance().getBrandName());
                }
            }
        }
    }

    private void loadLogo(String logoUrl) {
        final int id = ViewIds.navBarMlsLogo;
        WebImage logoImage = (WebImage) findViewById(id);

        // An empty URL skips the download and leaves whatever image the view already had.
        if (logoImage != null && !TextUtils.isEmpty(logoUrl)) {
            logoImage.downloadImage(logoUrl);
        }
    }

    private void setSecondaryText(CharSequence text) {
        TextView secondary = (TextView) findViewById(ViewIds.mlsSecondaryText);

        if (secondary != null) {
            secondary.setText(text);
        }
    }


    /**
     * Callbacks come from the menu view, which calls back or refine search depending on the mode,
     * and from the back button view, which calls onTitleClicked.
     */
    public interface NavigationBarListener {

        void onBackRequested();

        void onRefineSearchRequested();

        void onTitleClicked();
    }

    /**
     * The constants serve as view tags that setButtonVisible looks up in the button container.
     */
    public enum NavBarButtonType {
        RefineSearch,
        SwitchMls
    }

}
