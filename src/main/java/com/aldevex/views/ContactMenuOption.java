/*
 * Options for the contact menu. Each carries whether it can be selected, whether it is a secondary
 * entry, and a string resource id for its default button text. Options built with the one-argument
 * constructor are primary and have -1 as their button text. isSelectable further requires the
 * app-wide contact_menu_selectable boolean resource to be true.
 */
package com.aldevex.views;

import com.aldevex.BaseApplication;
import com.aldevex.PrefKeys;
import com.aldevex.StringIds;
import com.aldevex.config.BrandConfig;

public enum ContactMenuOption
{
    AppFeedback(false, true, StringIds.app_feedback),
    AppSuggestions(false, true, StringIds.app_suggestions),
    AgentRoster(true),
    BillingIssues(false, true, StringIds.billing_issues),
    BookAShowing(true),
    CallAgency(false),
    CallAgent(false),
    CallOffice(false),
    Chat(false),
    ContactUs(true),
    EditableSavedSearches(true),
    EditProfile(false),
    EmailAgency(false),
    EmailAgent(false),
    EmailOffice(false),
    Favorites(true),
    FindAnAgent(true),
    HiddenListings(true),
    HomeSpotter(false),
    Intercom(false, true, StringIds.intercom),
    /**
     * LaunchMatrix has button text but is neither selectable nor secondary.
     */
    LaunchMatrix(false, false, StringIds.launch_matrix),
    Logout(false, true, StringIds.logout),
    Messages(false),
    MlsCarts(true),
    MortgageCalculator(true),
    MyListings(false),
    MyListingsIdx(false),
    MyContacts(true),
    RateApp(false, true, StringIds.rate_app),
    SavedSearches(true),
    Search(false),
    SearchNearby(false),
    /**
     * Both flags are read from the brand configuration once, when the enum class is initialised.
     * With chat enabled ShareApp is selectable and primary; otherwise it is a secondary entry that
     * cannot be selected. The fields are final, so later configuration changes do not affect it.
     */
    ShareApp(BrandConfig.getInstance().getBoolean("mraEnableChat"),
        !BrandConfig.getInstance().getBoolean("mraEnableChat"),
        StringIds.share_app),
    ShowAgentProfile(false),
    ShowContactHours(false),
    ShowEula(false, true, StringIds.show_eula),
    ShowPrivacyPolicy(false, true, StringIds.privacy_policy),
    ShowTermsOfUse(false, true, StringIds.terms_of_use),
    SmsAgent(false),
    ShowDisclosure(false, true, StringIds.disclosure),
    WebAction(false, true, StringIds.web_action),
    SELECT_DEFAULT(false);

    private final boolean selectable;
    private final boolean isSecondary;
    private final int defaultButtonText;

    private ContactMenuOption(boolean selectable)
    {
        this(selectable, false, -1);
    }

    private ContactMenuOption(boolean selectable, boolean secondary, int defaultButtonText)
    {
        this.selectable = selectable;
        this.isSecondary = secondary;
        this.defaultButtonText = defaultButtonText;
    }

    public int getDefaultButtonText()
    {
        return defaultButtonText;
    }

    public boolean isSecondary()
    {
        return isSecondary;
    }

    public boolean isSelectable()
    {
        // The constant's own flag is checked first, so the resource is read only for options
        // defined as selectable. Favorites, for example, still returns false when the resource is
        // false.
        return selectable && BaseApplication.getAppResources().getBoolean(PrefKeys.contact_menu_selectable);
    }
}
