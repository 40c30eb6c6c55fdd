/*
 * Builds and runs a scrollable side menu. Its layout, buttons and agent or office details come
 * from brand configuration bundles and from values in the app's shared preferences. refresh is the
 * hub: it picks a menu bundle, inflates the layout as the single child and wires each configured
 * button. It then applies account-mode visibility, reselects the remembered option and binds logo,
 * office and agent details. Taps go through onClick to handleButtonClick, which tracks the
 * selected option and either acts locally (dialing, email, dialogs, sharing) or posts the option
 * as an event for other code. Changes to agent preferences rebuild the menu on the main thread,
 * and the selection survives instance save and restore.
 */
package com.aldevex.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.aldevex.AttrDefaults;
import com.aldevex.BaseApplication;
import com.aldevex.ColorRes;
import com.aldevex.DimenRes;
import com.aldevex.DrawableIds2;
import com.aldevex.LayoutIds2;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.activities.BaseActivity;
import com.aldevex.analytics.AnalyticsEvent;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.apis.ApiManager;
import com.aldevex.branding.AgentUtils;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.EventBusHelper;
import com.aldevex.fragments.AppFeedbackDialogFragment;
import com.aldevex.fragments.FragmentTransactions;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.models.MLS;
import com.aldevex.models.ShareTemplate;
import com.aldevex.tasks.ShareAppTask;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.login.AgentSession;
import com.aldevex.util.AppRatingDialog;
import com.aldevex.util.EmailValidator;
import com.aldevex.util.PhoneUtils;
import com.aldevex.util.ShareUtil;
import com.aldevex.util.ViewUtils2;
import com.aldevex.widgets.WebImage;

import io.github.inflationx.calligraphy3.CalligraphyUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import timber.log.Timber;

public class ContactMenuView extends ScrollView implements View.OnClickListener {

    /**
     * Read from the "agentId" preference on each refresh and null when no agent is stored. It
     * decides whether FindAnAgent is hidden and whether default branding visibility is updated.
     */
    String agentId;
    /**
     * Read from preferences with an empty-string default, so the name view and the share calls
     * never receive null from this field.
     */
    String agentName;

    /**
     * Whether the menu is in account mode. It is set only when updateButtonVisibility runs to
     * completion, reapplied by each refresh and kept across instance state.
     */
    boolean myAccountMenu;
    /**
     * Maps each wired button's view id to its configuration bundle. setupButtons rebuilds it and
     * onClick uses it to find the bundle, so buttons not registered here ignore taps.
     */
    SparseArray<Bundle> buttonParameters;
    /**
     * The option currently marked as selected. handleButtonClick compares against it to skip
     * repeated taps on a selectable option, and refresh uses it to re-highlight after rebuilding.
     */
    ContactMenuOption selectedButtonType;
    /**
     * The view currently in the selected state, kept so its selected state can be cleared when
     * another button is chosen.
     */
    View selectedButton;
    /**
     * Kept so a later share request can pass the previous task to TaskUtils.cancelTask.
     */
    ShareAppTask shareTask;

    /**
     * Held in a field because SharedPreferences keeps only weak references to its listeners. It is
     * registered and unregistered as the menu's child is added or removed.
     */
    SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Timber.i("onSharedPreferenceChanged" + key);
            // Only the agent identity and image keys rebuild the menu; other preference changes
            // are logged and ignored.
            if (key.equals("agentId") || key.equals("agentLogo") || key.equals("agentMlsLogo") || key.equals("agentPhoto")) {
                Timber.i("AgentBranding: onSharedPreferenceChanged" + key);
                // refresh touches views, so it runs directly when already on the main looper and
                // is otherwise posted to the main looper of the view's context.
                if (Looper.myLooper() == Looper.getMainLooper() || getContext() == null) {
                    // already on UI thread or no context available
                    refresh();
                }
                else {
                    // must refresh on UI thread
                    new Handler(getContext().getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                }
            }
        }
    };

    /**
     * Inflation constructor; it supplies the app's default style attribute for this menu.
     */
    public ContactMenuView(Context context, AttributeSet attrs) {
        this(context, attrs, AttrDefaults.contactMenuViewStyle);
    }

    public ContactMenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Builds the whole menu at construction, so the view is filled before any caller touches
        // it; selection and account mode start unset.
        refresh();
    }

    /**
     * Re-binds only the office details, without rebuilding the layout or buttons. It uses the same
     * bundle choice and office branding flag as refresh.
     */
    public void refreshOfficeInfo() {
        BrandConfig bc = BrandConfig.getInstance();
        Bundle menuBundle = getMenuBundle(bc);
        if (null != menuBundle) {
            Bundle officeInfo = menuBundle.getBundle("officeInfo");
            if (null != officeInfo && bc.getBoolean("mraOfficeBrandingEnabled")) {
                setOfficeInfo(officeInfo);
            }
        }
    }

    /**
     * Uses the layout id in "menuLayout" when it is non-zero, otherwise the branded or plain
     * default layout depending on agent branding. Inflating with this view as root attaches the
     * layout as the scroll view's child, which fires onViewAdded.
     */
    protected ViewGroup inflateMenuLayout(Bundle menuBundle) {
        int layoutResourceId = menuBundle.getInt("menuLayout");
        if (layoutResourceId == 0) {
            if (AgentUtils.isAgentAppBranded())
                layoutResourceId = LayoutIds2.contactMenuBranded;
            else
                layoutResourceId = LayoutIds2.contactMenu;
        }

        return (ViewGroup) ScrollView.inflate(getContext(), layoutResourceId, this);
    }

    /**
     * Fills the agent section from preferences, with view ids read from the agent info bundle. A
     * zero id, or a missing or wrong-typed view, skips that item. Text fields show only when their
     * preference is non-empty, except the name, which is always shown when its view exists.
     */
    protected void bindAgentInfo(SharedPreferences sharedPreferences, Bundle menuBundle) {

        // update agent branding
        if (AgentUtils.isAgentAppBranded() || AgentUtils.isAgentRole()) {
            View button;

            // enable profile button
            button = findViewById(ViewIds.agentProfileButton);
            if (button != null) {
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        postOption(ContactMenuOption.ShowAgentProfile);
                    }
                });
            }

            // enable edit profile button
            button = findViewById(ViewIds.editProfileButton);
            if (button != null) {
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        postOption(ContactMenuOption.EditProfile);
                    }
                });
            }
        }

        // update agent name
        View v;
        int viewId;
        // The name, office and license text all take the same "agentNameColor" value when the
        // bundle has that key; otherwise they keep their layout color.
        int textColor = 0;

        viewId = menuBundle.getInt("agentName");
        if (viewId != 0) {
            TextView textView = (TextView) findViewById(viewId);
            if (textView != null) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(agentName);
                if (menuBundle.containsKey("agentNameColor")) {
                    textColor = menuBundle.getInt("agentNameColor", Color.WHITE);
                    textView.setTextColor(textColor);
                }
            }
        }

        // update office name
        viewId = menuBundle.getInt("officeName");
        if (viewId != 0) {
            TextView officeName = (TextView) findViewById(viewId);
            if (officeName != null) {
                String name = sharedPreferences.getString("agentOfficeName", "");
                if (!TextUtils.isEmpty(name)) {
                    officeName.setVisibility(View.VISIBLE);
                    officeName.setText(name);
                    if (menuBundle.containsKey("agentNameColor")) {
                        textColor = menuBundle.getInt("agentNameColor", Color.WHITE);
                        officeName.setTextColor(textColor);
                    }
                } else {
                    officeName.setVisibility(View.GONE);
                }
            }
        }

        // update license
        TextView licenseNumberView = (TextView) findViewById(ViewIds.agentLicenseNumber);
        if (licenseNumberView != null) {
            String licenseNumber = sharedPreferences.getString("agentLicenseNumber", "");
            if (!TextUtils.isEmpty(licenseNumber)) {
                licenseNumberView.setVisibility(View.VISIBLE);
                licenseNumberView.setText(licenseNumber);
                if (menuBundle.containsKey("agentNameColor")) {
                    textColor = menuBundle.getInt("agentNameColor", Color.WHITE);
                    licenseNumberView.setTextColor(textColor);
                }
            } else {
                licenseNumberView.setVisibility(View.GONE);
            }
        }

        // update agent MLS logo

        viewId = menuBundle.getInt("agentMlsLogo");
        // Records whether an MLS logo was shown, because the agent photo layout below depends on
        // it.
        boolean bHaveAgentMlsLogo = false;

        if (viewId != 0) {
            v = findViewById(viewId);
            if (null != v && v instanceof WebImage) {
                String url = sharedPreferences.getString("agentMlsLogo", "");
                if (!TextUtils.isEmpty(url)) {
                    v.setVisibility(View.VISIBLE);
                    ((WebImage) v).downloadImage(url);
                    bHaveAgentMlsLogo = true;
                }
            }
        }

        // update agent photo
        viewId = menuBundle.getInt("agentPhoto");
        if (0 != viewId) {
            v = findViewById(viewId);
            if (null != v && v instanceof WebImage) {
                WebImage webImage = (WebImage) v;

                String url = sharedPreferences.getString("agentPhoto", "");
                // The photo is shown and downloaded even when its URL is empty, unlike the two
                // logos.
                if (null != webImage) {
                    webImage.setVisibility(View.VISIBLE);
                    webImage.downloadImage(url);

                    // if there is no mls logo, then reposition the agent photo centered in the parent.

                    if (!bHaveAgentMlsLogo && webImage.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) webImage.getLayoutParams();
                        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        layoutParams.addRule(RelativeLayout.LEFT_OF, 0);
                        layoutParams.rightMargin = 0;
                        webImage.setLayoutParams(layoutParams);
                    }
                }
            }
        }

        // The agent logo shows only when its preference URL is non-empty; otherwise the view keeps
        // its inflated visibility.
        viewId = menuBundle.getInt("agentLogo");
        if (0 != viewId) {
            v = findViewById(viewId);
            if (null != v && v instanceof WebImage) {
                WebImage webImage = (WebImage) v;

                String url = sharedPreferences.getString("agentLogo", "");
                if (!TextUtils.isEmpty(url)) {
                    webImage.setVisibility(View.VISIBLE);
                    webImage.downloadImage(url);
                }
            }
        }
    }

    /**
     * Applies account-mode or normal-mode visibility to every registered button. It returns early
     * without changing anything, including myAccountMenu, when large-screen mode is off or the
     * brand allows agent access only.
     */
    public void updateButtonVisibility(boolean myAccount) {
        boolean isHubMember = false;

        if (!BaseApplication.isLargeScreenEnabled())
            return;

        BrandConfig bc = BrandConfig.getInstance();
        if (bc.getBoolean("mraAgentAccessOnly"))
            return;

        // Non-agent users whose brand can hide listings count as hub members, and that alone
        // decides whether HiddenListings shows in account mode.
        if (!AgentUtils.isAgentRole() && BrandConfig.getInstance().canHideListing()) {
            isHubMember = true;
        }

        // Walks only the buttons registered by setupButton, so hidden or unavailable buttons are
        // never revealed here.
        for (int idx = 0; idx < buttonParameters.size(); idx++) {
            Bundle buttonInfo = buttonParameters.valueAt(idx);
            if (buttonInfo == null) {
                continue;
            }

            // view ID
            int viewId = buttonInfo.getInt("buttonId");

            // selected option
            String optionString = buttonInfo.getString("buttonFunction");

            // view
            View v;

            try {
                 v = findViewById(viewId);

                 // An unknown "buttonFunction" string makes valueOf throw
                 // IllegalArgumentException, which the catch below logs before moving to the next
                 // button.
                 ContactMenuOption optionType = ContactMenuOption.valueOf(optionString);

                 if (v != null) {
                     // In account mode, options that are not selectable show and selectable ones
                     // hide. The exceptions are Favorites and both saved-search options, which
                     // always show, and HiddenListings, which shows for hub members.
                     if (myAccount) {
                         // account menu shows plain actions plus the account lists
                         boolean val = !optionType.isSelectable();
                         if (optionType == ContactMenuOption.Favorites || optionType == ContactMenuOption.EditableSavedSearches || optionType == ContactMenuOption.SavedSearches || (optionType == ContactMenuOption.HiddenListings && isHubMember))
                             val = true;
                         v.setVisibility(val ? View.VISIBLE : View.GONE);
                     }
                     else {
                         // Normal mode reverses this for the account lists: those four options
                         // hide and every other registered button shows.
                         boolean val = true;
                         if (optionType == ContactMenuOption.Favorites || optionType == ContactMenuOption.HiddenListings || optionType == ContactMenuOption.EditableSavedSearches || optionType == ContactMenuOption.SavedSearches)
                             val = false;
                         v.setVisibility(val ? View.VISIBLE : View.GONE);
                     }
                 }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        myAccountMenu = myAccount;
    }

    /**
     * Picks the contact logo image: a configured resource id first, else the custom drawable, else
     * the default drawable. A failure loading the custom drawable is swallowed so the default
     * takes over.
     */
    protected void updateContactLogo() {
        ImageView iv = (ImageView) findViewById(ViewIds.contactLogo);
        if (iv != null) {
            int resourceId;
            Drawable d;

            BrandConfig bc = BrandConfig.getInstance();
            resourceId = bc.getInt("mraContactLogo");
            if (0 != resourceId) {
                iv.setImageResource(resourceId);
            } else {
                d = null;
                try {
                    d = ContextCompat.getDrawable(getContext(), DrawableIds2.customContactLogo);
                } catch (Exception e) {
                }

                if (null == d) {
                    // fall back to the stock icon
                    d = ContextCompat.getDrawable(getContext(), DrawableIds2.defaultContactLogo);
                }

                if (null != d) {
                    iv.setImageDrawable(d);
                }
            }
            // The logo shows only for unbranded, non-agent users; setOfficeInfo, which refresh
            // runs after this, can override it.
            if (!AgentUtils.isAgentAppBranded() && !AgentUtils.isAgentRole()) {
                iv.setVisibility(View.VISIBLE);
            } else {
                iv.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With office branding on, both default branding views hide; otherwise both show.
     */
    private void updateBrandingVisibility(boolean officeBrandingEnabled) {
        View brandingView = findViewById(ViewIds.defaultBrandingView);
        if (brandingView != null) {
            brandingView.setVisibility(officeBrandingEnabled ? View.GONE : View.VISIBLE);
        }
        brandingView = findViewById(ViewIds.defaultBrandingDetails);
        if (brandingView != null) {
            brandingView.setVisibility(officeBrandingEnabled ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Binds office details from the agent session into views whose ids come from the office info
     * bundle. Each present name, phone and email view overwrites isNationalOffice, so the last of
     * those decides whether the address lines, office icon and contact logo show.
     */
    protected void setOfficeInfo(Bundle info) {
        AgentSession agentSession = AgentSession.getInstance();
        MLS mlsInfo = agentSession.getCurrentMls();
        // Starting value, kept only if none of the name, phone or email views is present; a
        // session with no current MLS counts as national.
        boolean isNationalOffice = (mlsInfo == null);

        View officeInfoContainerView = findViewById(ViewIds.officeInfoContainer);
        if (officeInfoContainerView != null) {
            officeInfoContainerView.setVisibility(View.VISIBLE);
        }

        int viewId = 0;
        viewId = info.getInt("officeName");
        if (viewId != 0) {
            TextView v = (TextView) findViewById(viewId);
            if (v != null) {
                // Example: a session with an office name, a phone and an empty email ends with
                // isNationalOffice true, so the address lines and icon hide and the contact logo
                // shows.
                isNationalOffice = TextUtils.isEmpty(agentSession.getOfficeName());
                v.setVisibility(isNationalOffice ? View.GONE : View.VISIBLE);
                v.setText(agentSession.getOfficeName());
            }
        }

        viewId = info.getInt("officePhone");
        if (viewId != 0) {
            TextView v = (TextView) findViewById(viewId);
            if (v != null) {
                final String phone = agentSession.getOfficePhone();
                isNationalOffice = TextUtils.isEmpty(phone);
                v.setVisibility(isNationalOffice ? View.GONE : View.VISIBLE);
                v.setText(phone);

                // Dialing is wired only when a number exists and the device can place calls; a tap
                // also reports the number to analytics.
                if (!TextUtils.isEmpty(phone) && PhoneUtils.hasPhone()) {
                    v.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PhoneUtils.dialNumber(v.getContext(), phone);

                            Map<String, String> properties = new HashMap<>();
                            properties.put("Agency Phone Number", phone);
                            HsAnalytics.trackEvent("menu", "call company", null, "CallCompany", properties);
                        }
                    });
                }
            }
        }

        final TextView emailView;
        viewId = info.getInt("officeEmail");
        if (viewId != 0) {
            emailView = (TextView) findViewById(viewId);
            if (emailView != null) {
                String email = agentSession.getOfficeEmail();
                isNationalOffice = TextUtils.isEmpty(email);
                emailView.setVisibility(isNationalOffice ? View.GONE : View.VISIBLE);
                emailView.setText(email);

                // open the mail composer when the email is tapped
                if (!TextUtils.isEmpty(email)) {
                    emailView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reads the address back from the view at tap time rather than
                            // capturing the session value.
                            String email = String.valueOf(emailView.getText());
                            EmailValidator.sendEmail(getContext(), email);

                            Map<String, String> properties = new HashMap<>();
                            properties.put("Agency Email", email);
                            HsAnalytics.trackEvent("menu", "email company", null, "EmailCompany", properties);
                        }
                    });
                }
            }
        }

        viewId = info.getInt("officeAddress1");
        if (viewId != 0) {
            TextView v = (TextView) findViewById(viewId);
            if (v != null) {
                v.setVisibility(isNationalOffice ? View.GONE : View.VISIBLE);
                v.setText(agentSession.getOfficeAddress1());
            }
        }

        viewId = info.getInt("officeAddress2");
        if (viewId != 0) {
            TextView v = (TextView) findViewById(viewId);
            if (v != null) {
                v.setVisibility(isNationalOffice ? View.GONE : View.VISIBLE);
                v.setText(agentSession.getOfficeAddress2());
            }
        }

        viewId = info.getInt("officeIcon");
        if (viewId != 0) {
            View v = findViewById(viewId);
            if (v != null) {
                v.setVisibility(isNationalOffice ? View.GONE : View.VISIBLE);
            }
        }

        // The contact logo is the inverse of the office details: it shows for a national office
        // and hides when office details are shown.
        ImageView v = (ImageView) findViewById(ViewIds.contactLogo);
        if (v != null) {
            v.setVisibility(isNationalOffice ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Creates a styled menu button for a secondary option and adds it to the secondary container
     * when that container exists. The text comes from "buttonTitle" or the option's default
     * string; an empty result returns null and creates nothing. The button starts GONE so
     * setupButton decides its visibility.
     */
    View createSecondaryButton(Bundle buttonInfo, ContactMenuOption optionType) {
        int viewId = buttonInfo.getInt("buttonId");

        String buttonText = buttonInfo.getString("buttonTitle");
        if (buttonText == null)
            buttonText = getResources().getString(optionType.getDefaultButtonText());

        if (TextUtils.isEmpty(buttonText))
            return null;

        // button sizing and layout
        Button v;
        Resources resources = getResources();
        int height = resources.getDimensionPixelSize(DimenRes.menuButtonHeight);
        int paddingLeft = resources.getDimensionPixelSize(DimenRes.menuButtonPaddingLeft);
        int paddingRight = resources.getDimensionPixelSize(DimenRes.menuButtonPaddingRight);

        // button drawable, text color, and text size
        int backgroundResourceId;
        int textSize;
        ColorStateList textColors;

        textColors = ContextCompat.getColorStateList(getContext(), ColorRes.menuButtonText);
        textSize = resources.getDimensionPixelSize(DimenRes.menuButtonTextSize);

        backgroundResourceId = DrawableIds2.menuButtonBackground;

        LinearLayout.LayoutParams buttonParams
                = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height);

        v = new Button(getContext());
        v.setId(viewId);
        v.setLayoutParams(buttonParams);

        v.setBackgroundResource(backgroundResourceId);

        v.setEllipsize(TextUtils.TruncateAt.END);
        v.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        v.setMaxLines(1);
        v.setPadding(paddingLeft, 0, paddingRight, 0);
        v.setText(buttonText);
        v.setTextColor(textColors);
        // The size was read in pixels, so it is applied in pixel units to avoid scaling it a
        // second time.
        v.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        v.setVisibility(View.GONE);

        // secondary buttons keep the default font
        CalligraphyUtils.applyFontToTextView(v, Typeface.DEFAULT);
        // Removing the outline provider on API 21 and later drops the button's elevation shadow.
        if (Build.VERSION.SDK_INT >= 21) {
            v.setOutlineProvider(null);
        }

        // insert into secondary container
        ViewGroup container = ((ViewGroup) findViewById(ViewIds.secondaryButtonContainer));
        if (container != null) {
            container.addView(v);
        }

        return v;
    }

    /**
     * Rebuilds the id-to-bundle map from "buttonList". A failure on one button is logged and the
     * remaining buttons are still set up.
     */
    protected void setupButtons(Bundle menuBundle) {
        buttonParameters = new SparseArray<>();

        ArrayList<Bundle> buttonList = menuBundle.getParcelableArrayList("buttonList");
        if (null != buttonList) {
            for (Bundle buttonInfo : buttonList) {
                try {
                    setupButton(buttonInfo);
                } catch (Exception e) {
                    Timber.d(e, "Error setting up contact menu buttons");
                }
            }
        }
    }

    /**
     * Wires one configured button: secondary options get a new button, others use the inflated
     * view with "buttonId". The checks run in order and the first match wins. Only a button that
     * passes them all and is not marked hidden gets text, a click listener and an entry in
     * buttonParameters.
     */
    private void setupButton(Bundle buttonInfo) {
        // view ID
        int viewId = buttonInfo.getInt("buttonId");

        boolean isHidden = buttonInfo.getBoolean("isHidden");

        String buttonFunction = buttonInfo.getString("buttonFunction");

        String buttonTitle = buttonInfo.getString("buttonTitle");
        String buttonSubTitle = buttonInfo.getString("buttonSubTitle");

        // view
        View v;

        try {
            ContactMenuOption optionType = ContactMenuOption.valueOf(buttonFunction);
            if (optionType.isSecondary())
                v = createSecondaryButton(buttonInfo, optionType);
            else
                v = findViewById(viewId);
            if (null != v) {

                // hide this option if not available for this agent; does not necessarily apply to offices
                if (optionType == ContactMenuOption.CallAgency && !PhoneUtils.hasPhone()) {
                    v.setVisibility(View.GONE);
                } else if (optionType == ContactMenuOption.FindAnAgent
                        && !TextUtils.isEmpty(agentId)
                        && !AgentUtils.isAgentOffice()) {
                    v.setVisibility(View.GONE);
                    if (selectedButtonType == ContactMenuOption.FindAnAgent)
                        clearSelection();
                } else if (optionType == ContactMenuOption.ShareApp && BrandConfig.getInstance().getBoolean("mraDisableIdx")) {
                    v.setVisibility(View.GONE);
                } else if (!isHidden) {
                    // set button text
                    if (v instanceof TextView) {
                        TextView buttonText = (TextView) v;
                        if (!TextUtils.isEmpty(buttonTitle)) {
                            buttonText.setText(buttonTitle);
                        }

                        // A subtitle is appended after the title in the subtitle color; with no
                        // configured title, the view's current text serves as the title.
                        if (!TextUtils.isEmpty(buttonSubTitle))
                            appendSubtitle(buttonText, buttonTitle, buttonSubTitle);
                    }
                    v.setVisibility(View.VISIBLE);
                    v.setOnClickListener(this);

                    buttonParameters.put(viewId, buttonInfo);
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Branded apps use the branded menu bundle unless branding is to be hidden or that bundle is
     * absent. Every other case uses the default bundle, which may be null.
     */
    protected Bundle getMenuBundle(BrandConfig bc) {
        if (AgentUtils.isAgentAppBranded() && !bc.shouldHideBranding()) {
            Bundle menu = bc.getBundle("mraContactMenuBranded");
            if (menu != null) {
                return menu;
            }
        }
        return bc.getBundle("mraContactMenu");
    }

    /**
     * Rebuilds the menu from scratch, and the order matters. Views are removed and the layout
     * inflated first, and buttons are wired before account-mode visibility is applied. Selection
     * is restored after visibility so a hidden button is not picked, and office info runs after
     * the contact logo so its logo visibility wins. With no menu bundle nothing changes.
     */
    public void refresh() {
        SharedPreferences sharedPreferences = BaseApplication.getSharedPreferences();
        // Agent fields are reloaded first because setupButton and bindAgentInfo read them.
        agentId = sharedPreferences.getString("agentId", null);
        agentName = sharedPreferences.getString("agentName", "");

        BrandConfig bc = BrandConfig.getInstance();
        Bundle menuBundle = getMenuBundle(bc);
        if (null != menuBundle) {
            // Removing the old child unregisters the preference listener through onViewRemoved,
            // and inflating the new one registers it again through onViewAdded.
            removeAllViews();

            // first inflate layout based on profile
            inflateMenuLayout(menuBundle);

            // update equal housing, if necessary
            boolean showEH = menuBundle.getBoolean("mraShowEqualHousingIcon");
            View v = findViewById(ViewIds.equalHousingIcon);
            if (null != v)
                v.setVisibility(showEH ? View.VISIBLE : View.GONE);

            // setup buttons
            setupButtons(menuBundle);
            updateButtonVisibility(myAccountMenu);

            if (selectedButtonType != null) {
                // Passes false so the remembered option is only highlighted, not performed again.
                findAndSelectButton(selectedButtonType, false);
            }

            // set contact logo
            updateContactLogo();

            // set office info, if applicable
            Bundle officeInfo = menuBundle.getBundle("officeInfo");
            if (null != officeInfo && bc.getBoolean("mraOfficeBrandingEnabled")) {
                setOfficeInfo(officeInfo);
            }

            // set agent info, if applicable
            Bundle agentInfo = menuBundle.getBundle("agentInfo");
            if (null != agentInfo)
                bindAgentInfo(sharedPreferences, agentInfo);

            // Default branding visibility changes only when office branding is on and an agent is
            // stored; for agents that are not offices the default branding hides.
            if (bc.getBoolean("mraOfficeBrandingEnabled") && agentId != null) {
                updateBrandingVisibility(!AgentUtils.isAgentOffice());
            }
        }
    }

    /**
     * Runs the action of the first visible button for the option, as if it had been tapped.
     */
    public void performOption(ContactMenuOption option) {
        findAndSelectButton(option, true);
    }

    /**
     * Scans "buttonList" in order and uses the first button whose option matches and whose view is
     * visible; a null option matches any button. It either performs the click or records and
     * highlights the option, then stops. With no visible match, nothing changes.
     */
    private void findAndSelectButton(ContactMenuOption option, boolean performAction) {
        Bundle menuBundle = getMenuBundle(BrandConfig.getInstance());
        ArrayList<Bundle> buttonList = menuBundle.getParcelableArrayList("buttonList");
        if (null != buttonList) {
            for (Bundle buttonInfo : buttonList) {
                ContactMenuOption currentOption = ContactMenuOption.valueOf(buttonInfo.getString("buttonFunction"));
                if (option == null || currentOption == option) {
                    View v = findViewById(buttonInfo.getInt("buttonId"));
                    if (v != null && v.getVisibility() == View.VISIBLE) {
                        if (performAction) {
                            handleButtonClick(v, buttonInfo);
                        } else {
                            selectedButtonType = currentOption;
                            setSelectedButton(v);
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * Moves the selected state from the previous view to v; v must not be null.
     */
    private void setSelectedButton(View v) {
        if (selectedButton != null) {
            selectedButton.setSelected(false);
        }
        selectedButton = v;
        selectedButton.setSelected(true);
    }

    /**
     * Colors only the subtitle part. Example: title "Saved" (length 5) and subtitle "(3)" give
     * "Saved (3)" (length 9), so the span covers indexes 5 to 9, which is the space and the
     * subtitle.
     */
    void appendSubtitle(TextView buttonText, String buttonTitle, String buttonSubTitle) {
        if (TextUtils.isEmpty(buttonTitle)) {
            buttonTitle = buttonText.getText().toString();
        }
        String title = buttonTitle + " " + buttonSubTitle;
        int color = ContextCompat.getColor(getContext(), ColorRes.menuSubtitleText);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color);

        SpannableString spannable = new SpannableString(title);
        spannable.setSpan(foregroundColorSpan, buttonTitle.length(), title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        buttonText.setText(spannable);
    }

    /**
     * Highlights the option's button without performing its action.
     */
    public void selectButtonOption(ContactMenuOption type) {
        findAndSelectButton(type, false);
    }

    /**
     * Forgets the selected option only; the highlighted view keeps its selected state until
     * another button is selected.
     */
    public void clearSelection() {
        selectedButtonType = null;
    }

    /**
     * Looks up the tapped view's bundle by id. Views without an entry, and taps made before
     * buttonParameters exists, do nothing.
     */
    @Override
    public void onClick(View v) {
        Bundle buttonInfo = null;
        if (null != buttonParameters) {
            buttonInfo = buttonParameters.get(v.getId());
        }

        if (null != buttonInfo) {
            handleButtonClick(v, buttonInfo);
        }
    }

    /**
     * For a selectable option, tapping the already-selected option returns without acting.
     * Otherwise the keyboard is hidden and the button becomes selected before the option runs.
     * Non-selectable options run without touching the selection. Any exception, including an
     * unknown option string, is logged with the button id and swallowed.
     */
    protected void handleButtonClick(View v, Bundle buttonInfo) {
        try {
            // get selected option
            String optionString = buttonInfo.getString("buttonFunction");

            ContactMenuOption optionType = ContactMenuOption.valueOf(optionString);
            if (optionType.isSelectable()) {
                if (optionType == selectedButtonType) {
                    return;
                }

                ViewUtils2.hideKeyboard(v);
                setSelectedButton(v);
                selectedButtonType = optionType;
            }
            // Dispatches each option to its handler. The handlers' boolean results are not used
            // here, and options not listed do nothing beyond any selection change.
            switch (optionType) {
                case AppFeedback:
                    openAppFeedback(buttonInfo);
                    break;

                case AppSuggestions:
                    openAppSuggestions();
                    break;

                case AgentRoster:
                    openAgentRoster(buttonInfo);
                    break;

                case BillingIssues:
                    openBillingIssues();
                    break;

                case BookAShowing:
                    openBookAShowing(buttonInfo);
                    break;

                case CallAgency:
                    callAgency(buttonInfo);
                    break;

                case CallOffice:
                    callOffice(buttonInfo);
                    break;

                case Chat:
                case Messages:
                    openChat(buttonInfo);
                    break;

                case ContactUs:
                    openContactUs(buttonInfo);
                    break;

                case EmailAgency:
                    emailAgency(buttonInfo);
                    break;

                case EmailOffice:
                    emailOffice(buttonInfo);
                    break;

                case Favorites:
                    openFavorites(buttonInfo);
                    break;

                case FindAnAgent:
                    openFindAnAgent(buttonInfo);
                    break;

                case HiddenListings:
                    openHiddenListings(buttonInfo);
                    break;

                case HomeSpotter:
                    openHomeSpotter(buttonInfo);
                    break;

                case Intercom:
                    openIntercom(buttonInfo);
                    break;

                case Logout:
                    logout(buttonInfo);
                    break;

                case MlsCarts:
                    openMlsCarts(buttonInfo);
                    break;

                case MortgageCalculator:
                    openMortgageCalculator(buttonInfo);
                    break;

                case MyContacts:
                    openMyContacts(buttonInfo);
                    break;

                case MyListings:
                    openMyListings(buttonInfo);
                    break;

                case RateApp:
                    rateApp(buttonInfo);
                    break;

                case SavedSearches:
                case EditableSavedSearches:
                    openSavedSearches(buttonInfo);
                    break;

                case Search:
                    openSearch(buttonInfo);
                    break;

                case SearchNearby:
                    openSearchNearby(buttonInfo);
                    break;

                case ShareApp:
                    shareApp(buttonInfo);
                    break;

                // LaunchMatrix records its own analytics event and then falls through to post a
                // widget action like the cases below.
                case LaunchMatrix: {
                    HashMap<String, String> properties = new HashMap<>();
                    properties.put("source", "menu");
                    HsAnalytics.track(AnalyticsEvent.withProperties("Connect Launched Matrix", properties));
                }
                case ShowDisclosure:
                case ShowEula:
                case ShowPrivacyPolicy:
                case ShowTermsOfUse:
                case WebAction:
                    postWidgetAction(buttonInfo, optionType);
                    break;
            }
        } catch (Exception e) {
            String logMessage = "Error handling action for contact button ID " + v.getId();
            Timber.e(logMessage, e);
        }
    }

    /**
     * Posts the option itself as an event on the app's event bus, leaving the screen change to
     * subscribers.
     */
    void postOption(ContactMenuOption option) {
        EventBusHelper.postEvent(option);
    }

    /**
     * Dials the bundle's "buttonPhone", falling back to the brand's agency number only when the
     * bundle has no such key. The call-company event is tracked even when no number was found, in
     * that case with a null or empty number.
     */
    protected boolean callAgency(Bundle buttonInfo) {
        String agencyPhone = buttonInfo.getString("buttonPhone");
        if (agencyPhone == null)
            agencyPhone = BrandConfig.getInstance().getString("AgencyPhoneNumber");

        if (!TextUtils.isEmpty(agencyPhone)) {
            PhoneUtils.dialNumber(getContext(), agencyPhone);
        } else {
            Timber.e("Could not find agency phone number");
        }

        Map<String, String> properties = new HashMap<>();
        properties.put("Agency phone number", agencyPhone);
        HsAnalytics.trackEvent("menu", "call company", null, "CallCompany", properties);
        return true;
    }

    /**
     * Uses the same lookup as callAgency, for email: "buttonEmail" first, then the brand address.
     * The subject comes from the brand or a default string, and the analytics event is tracked
     * whether or not an address was found.
     */
    protected boolean emailAgency(Bundle buttonInfo) {
        String agencyEmail = buttonInfo.getString("buttonEmail");
        if (agencyEmail == null)
            agencyEmail = BrandConfig.getInstance().getString("AgencyEmailAddress");

        if (!TextUtils.isEmpty(agencyEmail)) {
            String agencySubject = BrandConfig.getInstance().getString("AgencyEmailSubject");
            if (null == agencySubject) {
                agencySubject = getResources().getString(StringIds.defaultEmailSubject);
            }

            EmailValidator.sendEmailWithTitle(getContext(), getContext().getString(StringIds.emailAgencyTitle), agencyEmail, agencySubject);
        } else {
            Timber.e("Could not find agency email address");
        }

        Map<String, String> properties = new HashMap<>();
        properties.put("Agency Email", agencyEmail);
        HsAnalytics.trackEvent("menu", "email company", null, "EmailCompany", properties);

        return true;
    }

    /**
     * Chat and Messages both post Chat, so subscribers see a single option for the two.
     */
    protected boolean openChat(Bundle buttonInfo) {
        postOption(ContactMenuOption.Chat);
        return true;
    }

    /**
     * Uses the office phone from the agent session, not the button bundle; an empty number only
     * logs.
     */
    protected boolean callOffice(Bundle buttonInfo) {
        String phone = AgentSession.getInstance().getOfficePhone();
        if (!TextUtils.isEmpty(phone)) {
            PhoneUtils.dialNumber(getContext(), phone);
        } else {
            Timber.e("Could not find agent phone number");
        }
        return true;
    }

    /**
     * Emails the session's office address. The chooser title comes from the button's "dialogTitle"
     * and the subject from the brand or a default.
     */
    protected boolean emailOffice(Bundle buttonInfo) {
        String officeEmail = AgentSession.getInstance().getOfficeEmail();
        if (!TextUtils.isEmpty(officeEmail)) {
            String officeSubject = BrandConfig.getInstance().getString("mraAgentEmailSubject");
            if (null == officeSubject) {
                officeSubject = getResources().getString(StringIds.defaultEmailSubject);
            }
            String dialogHelperText = buttonInfo.getString("dialogTitle");

            EmailValidator.sendEmailWithTitle(getContext(), dialogHelperText, officeEmail, officeSubject);
        } else {
            Timber.e("Could not find agency email address");
        }

        return true;
    }

    protected boolean openContactUs(Bundle buttonInfo) {
        postOption(ContactMenuOption.ContactUs);
        return true;
    }

    protected boolean openFavorites(Bundle buttonInfo) {
        postOption(ContactMenuOption.Favorites);
        return false;
    }

    protected boolean openFindAnAgent(Bundle buttonInfo) {
        postOption(ContactMenuOption.FindAnAgent);
        return true;
    }

    protected boolean openHiddenListings(Bundle buttonInfo) {
        postOption(ContactMenuOption.HiddenListings);
        return false;
    }

    /**
     * Posts HomeSpotter and records an augmented reality analytics event.
     */
    protected boolean openHomeSpotter(Bundle buttonInfo) {
        postOption(ContactMenuOption.HomeSpotter);
        HsAnalytics.trackEvent("augmented reality", "open spot", "from menu");
        return false;
    }

    protected boolean openIntercom(Bundle buttonInfo) {
        postOption(ContactMenuOption.Intercom);
        HsAnalytics.trackEvent("menu", "contact support");
        return true;
    }

    /**
     * With "mraConfirmUserLogout" on, Logout is posted only if the user confirms in a dialog;
     * otherwise it is posted at once. The log out event is tracked in both cases, before the user
     * answers the dialog.
     */
    protected boolean logout(final Bundle buttonInfo) {
        BrandConfig bc = BrandConfig.getInstance();
        boolean busyLogout = bc.getBoolean("mraConfirmUserLogout");
        if (busyLogout) {
            new AlertDialog.Builder(getContext())
                    .setTitle("Logout?")
                    .setMessage("Are you sure you want to logout?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            postOption(ContactMenuOption.Logout);
                        }
                    })
                    .setNegativeButton("No", null)
                    .create()
                    .show();
        } else {
            postOption(ContactMenuOption.Logout);
        }

        HsAnalytics.trackEvent("menu", "log out");
        return true;
    }

    protected boolean openMlsCarts(Bundle buttonInfo) {
        postOption(ContactMenuOption.MlsCarts);
        HsAnalytics.trackEvent("mls integration", "access carts", "from mls menu");
        return true;
    }

    protected boolean openBookAShowing(Bundle buttonInfo) {
        postOption(ContactMenuOption.BookAShowing);
        HsAnalytics.trackEvent("menu", "showing integration");
        return true;
    }

    protected boolean openMortgageCalculator(Bundle buttonInfo) {
        postOption(ContactMenuOption.MortgageCalculator);
        HsAnalytics.trackEvent("mortgage calculator", "open mortgage calculator", "from menu");

        HashMap<String, String> properties = new HashMap<>();
        properties.put("source", "menu");
        HsAnalytics.track(AnalyticsEvent.withProperties("Connect Mortgage Calculator Opened", properties));

        return true;
    }

    protected boolean openMyContacts(Bundle buttonInfo) {
        postOption(ContactMenuOption.MyContacts);
        HsAnalytics.trackEvent("mls integration", "access contacts", "from mls menu");
        HsAnalytics.track(AnalyticsEvent.create("Connect MLS Contact List Accessed"));

        return true;
    }

    /**
     * The idxMember and listHubMember roles, read from the button bundle, post MyListingsIdx
     * without analytics. Any other or missing role posts MyListings and tracks it.
     */
    protected boolean openMyListings(Bundle buttonInfo) {
        String userRole = buttonInfo.getString("userRole");
        if (null != userRole && (userRole.equals("idxMember") || userRole.equals("listHubMember"))) {
            postOption(ContactMenuOption.MyListingsIdx);
        } else {
            postOption(ContactMenuOption.MyListings);
            HsAnalytics.trackEvent("menu", "my listings");
        }
        return true;
    }

    /**
     * Shows the rating dialog directly instead of posting an event.
     */
    protected boolean rateApp(Bundle buttonInfo) {
        AppRatingDialog.showRateDialog(getContext());
        return false;
    }

    /**
     * Both saved-search options post SavedSearches. Analytics names the MLS source when the API is
     * available and the account source otherwise.
     */
    protected boolean openSavedSearches(Bundle buttonInfo) {
        postOption(ContactMenuOption.SavedSearches);

        if (ApiManager.getInstance().isApiAvailable()) {
            HsAnalytics.trackEvent("mls integration", "access saved searches", "from mls menu");
            HsAnalytics.track(AnalyticsEvent.create("Connect MLS Saved Search List Accessed"));
        } else {
            HsAnalytics.trackEvent("account", "access saved searches", "from menu");
        }

        return true;
    }

    protected boolean openSearch(Bundle buttonInfo) {
        postOption(ContactMenuOption.Search);
        return true;
    }

    protected boolean openSearchNearby(Bundle buttonInfo) {
        postOption(ContactMenuOption.SearchNearby);
        HsAnalytics.trackEvent("search", "select current location", "from menu search nearby");
        return true;
    }

    /**
     * Three paths. With chat enabled, the option is posted for other code. With a customer short
     * code, a ShareAppTask fetches a share template and its listener shares it. Otherwise sharing
     * starts with no template. Analytics tags the share as agent or consumer sharing.
     */
    protected boolean shareApp(Bundle buttonInfo) {

        BrandConfig bc = BrandConfig.getInstance();
        boolean enableOfflineMessaging = bc.getBoolean("mraEnableChat");
        if (enableOfflineMessaging) {
            postOption(ContactMenuOption.ShareApp);
        } else if (bc.hasKey("mraCustomerShortCode")) {
            // If cancelTask returns true for the previous task, this tap starts no new share and
            // records no analytics.
            if (TaskUtils.cancelTask(shareTask, false)) {
                return false;
            }

            shareTask = new ShareAppTask(agentId, new ShareAppTask.Listener() {
                @Override
                public void onShareInfo(ShareTemplate share) {
                    // The listener reads agentId and agentName when it runs, so it uses the values
                    // current at that moment.
                    ShareUtil.shareApp(getContext(), share, agentId, agentName);
                }
            });

            ShareUtil.shareAppViaTask(getContext(), shareTask, agentId, agentName);
        } else {
            ShareUtil.shareApp(getContext(), null, agentId, agentName);
        }

        HsAnalytics.trackEvent("menu", "open share this app", AgentUtils.isAgentRole() ? "agent sharing" : "consumer sharing");
        return false;
    }

    /**
     * Turns a web-style option into a WidgetActionEvent. The URL is the bundle's "buttonAction"
     * when non-empty, else the brand value for the option's key. WebAction and LaunchMatrix have
     * no key and rely on the bundle alone. Example: ShowPrivacyPolicy with no buttonAction uses
     * "mraPrivacyPolicyUrl" and tracks "privacy policy".
     */
    protected boolean postWidgetAction(Bundle buttonInfo, ContactMenuOption option) {
        String urlInfoKey = null;
        String analyticFolder = null;
        switch (option) {
            case ShowEula:
                urlInfoKey = "EULA";
                analyticFolder = "terms of use";
                break;
            case ShowDisclosure:
                urlInfoKey = "mraDisclosureUrl";
                break;
            case ShowPrivacyPolicy:
                urlInfoKey = "mraPrivacyPolicyUrl";
                analyticFolder = "privacy policy";
                break;
            case ShowTermsOfUse:
                urlInfoKey = "mraTermsOfUseUrl";
                analyticFolder = "terms of use";
                break;
        }

        String buttonTitle = buttonInfo.getString("buttonTitle", null);
        if (buttonTitle == null)
            buttonTitle = getResources().getString(option.getDefaultButtonText());

        // A missing "buttonAction" becomes an empty string, which lets the brand URL fallback
        // below apply.
        String buttonAction = buttonInfo.getString("buttonAction", "");

        if (urlInfoKey != null && TextUtils.isEmpty(buttonAction))
            buttonAction = BrandConfig.getInstance().getString(urlInfoKey);

        // The same string is passed as both of the first two arguments, and the last argument is
        // true only for LaunchMatrix.
        Action action = new Action(buttonAction, buttonAction, buttonTitle, option == ContactMenuOption.LaunchMatrix);

        EventBusHelper.postEvent(new WidgetActionEvent(action));

        // track analytics
        if (analyticFolder != null) {
            // Disclosure, WebAction and LaunchMatrix record no menu event here.
            HsAnalytics.trackEvent("menu", analyticFolder);
        }

        return false;
    }

    protected boolean openAgentRoster(Bundle buttonInfo) {
        postOption(ContactMenuOption.AgentRoster);
        HsAnalytics.trackEvent("agent roster", "open agent roster");
        return true;
    }

    /**
     * Shows the feedback dialog only when the view's context is a BaseActivity, since it needs
     * that activity's fragment manager. Otherwise nothing happens, not even analytics.
     */
    protected boolean openAppFeedback(Bundle buttonInfo) {
        if (getContext() instanceof BaseActivity) {
            BaseActivity activity = (BaseActivity) getContext();

            AppFeedbackDialogFragment feedbackFragment = AppFeedbackDialogFragment.newInstance();
            FragmentTransactions.showDialog(activity.getSupportFragmentManager(), feedbackFragment);

            HsAnalytics.trackEvent("menu", "open app feedback");
        }

        return false;
    }

    /**
     * Opens UserVoice with the contact and knowledge base sections turned off. The user id comes
     * from "uuid", or else "mraAgentId". The user is identified only when both id and name are
     * non-empty, and a forum id of zero leaves the forum unset.
     */
    protected boolean openAppSuggestions() {
        SharedPreferences sharedPreferences = BaseApplication.getSharedPreferences();

        String userId = sharedPreferences.getString("uuid", "");
        if (TextUtils.isEmpty(userId)) {
            userId = sharedPreferences.getString("mraAgentId", "");
        }
        String userName = sharedPreferences.getString("fullName", "");
        String userEmail = sharedPreferences.getString("email", "");
        if (TextUtils.isEmpty(userEmail)) {
            // Fallback address built from the user id, so identification has an email even when
            // none is stored.
            userEmail = String.format(Locale.getDefault(), "hsuser-%s@mailinator.com", userId);
        }

        // gather uservoice configuration info
        BrandConfig bc = BrandConfig.getInstance();
        String uvUrl = bc.getString("mraUserVoiceUrl");
        int forumId = bc.getInt("mraUserVoiceForumId");

        // build uservoice configuration and apply user info, if available
        com.uservoice.uservoicesdk.Config config = new com.uservoice.uservoicesdk.Config(uvUrl);
        config.setShowContactUs(false);
        config.setShowKnowledgeBase(false);

        if (0 != forumId) {
            config.setForumId(forumId);
        }

        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(userName)) {
            config.identifyUser(userId, userName, userEmail);
        }

        // show uservoice
        com.uservoice.uservoicesdk.UserVoice.init(config, getContext());
        com.uservoice.uservoicesdk.UserVoice.launchUserVoice(getContext());

        HsAnalytics.trackEvent("menu", "open app suggestions");

        return false;
    }

    /**
     * Opens the mail composer to the brand's billing address, with a subject that names the brand.
     */
    protected boolean openBillingIssues() {
        String billingSubject;

        BrandConfig bc = BrandConfig.getInstance();

        String billingEmail = bc.getString("mraBillingEmail");

        // customize subject of billing email
        billingSubject = "I have a billing question about my " + bc.getString("mraBrandName") + " app.";
        EmailValidator.sendEmailWithTitle(getContext(), null, billingEmail, billingSubject);

        return false;
    }

    /**
     * Unwraps the bundle written by onSaveInstanceState and restores account mode, selection and
     * the button map. It passes the saved parent state on; any other state object goes to the
     * parent unchanged.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle b = (Bundle) state;

            // return super of instance state
            Parcelable superState = b.getParcelable("instanceState");

            myAccountMenu = b.getBoolean("isMyAccountMenu");
            selectedButtonType = (ContactMenuOption) b.getSerializable("currentSelectionType");
            // Restoring happens after the constructor's refresh, so this map replaces the one
            // setupButtons built.
            buttonParameters = b.getSparseParcelableArray("contactButtonParameters");

            state = superState;
        }

        super.onRestoreInstanceState(state);
    }

    /**
     * Wraps the parent's state in a bundle with the fields needed to restore selection and account
     * mode. The key names must match those read in onRestoreInstanceState.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle b = new Bundle();

        b.putParcelable("instanceState", super.onSaveInstanceState());
        b.putBoolean("isMyAccountMenu", myAccountMenu);
        b.putSerializable("currentSelectionType", selectedButtonType);
        b.putSparseParcelableArray("contactButtonParameters", buttonParameters);

        return b;
    }

    /**
     * Registers the preference listener whenever a child is added.
     */
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);

        Timber.i("AgentBranding: registerSharedPrefListener");
        SharedPreferences sharedPreferences = BaseApplication.getSharedPreferences();
        sharedPreferences.registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    /**
     * Unregisters before the parent handles the removal. refresh removes the child and then adds a
     * new one, so the listener is registered again right after.
     */
    @Override
    public void onViewRemoved(View child) {
        Timber.i("AgentBranding: unregisterSharedPrefListener");
        SharedPreferences sharedPreferences = BaseApplication.getSharedPreferences();
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);

        super.onViewRemoved(child);
    }

    /**
     * Replays the remembered option on large-screen layouts. The selection is cleared first
     * because handleButtonClick ignores a tap on the option already selected. With nothing
     * selected, the null option performs the first visible button in the list.
     */
    public void restoreSelection() {
        if (BaseApplication.isLargeScreenEnabled()) {
            ContactMenuOption selectedOption = selectedButtonType;
            clearSelection();
            performOption(selectedOption);
        }
    }

    /**
     * Returns null when no option is selected.
     */
    public ContactMenuOption getSelectedButtonType() {
        return selectedButtonType;
    }
}
