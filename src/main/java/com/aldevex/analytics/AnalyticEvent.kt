/*
 * Defines a fixed catalogue of analytic events as an enum, where each entry pairs a category
 * string with an action string and also holds a short action and a boolean firebase flag. Callers
 * either name an entry directly or recover one from a category and action pair through the
 * companion lookup, which scans every entry in declaration order. All four properties are
 * read-only and are fixed when each constant is created, so entries hold no state that changes.
 * The lookup compares the full action rather than the short action, and it compares strings
 * exactly. A pair passed to it must therefore match an entry's category and action character for
 * character, including case and spacing.
 */
package com.aldevex.analytics

/**
 * Every trackable analytic event
 *
 * Events are grouped by category, and each one has an action inside that category
 *
 * The short action falls back to the full action when none is given
 *
 */
enum class AnalyticEvent(
    val category: String,
    val action: String,
    shortAction: String? = null,
    val firebase: Boolean = false,
) {

    /**
     * Account entries all have firebase = true. Like every entry in this enum, they pass the flag
     * explicitly, so the constructor's default of false never decides any constant's value.
     */
    ACCOUNT___ACCESS_SAVED_SEARCHES(category = "account", action = "access saved searches", firebase = true),
    ACCOUNT___HIDE_PROPERTY(category = "account", action = "hide property", firebase = true),
    ACCOUNT___LOGIN(category = "account", action = "login", firebase = true),
    ACCOUNT___REGISTER(category = "account", action = "register", firebase = true),
    ACCOUNT___SAVE_PROPERTY(category = "account", action = "save property", firebase = true),
    ACCOUNT___UNHIDE_PROPERTY(category = "account", action = "unhide property", firebase = true),
    ACCOUNT___UNSAVE_PROPERTY(category = "account", action = "unsave property", firebase = true),
    ACCOUNT___VOW_REGISTRATION(category = "account", action = "vow registration", firebase = true),

    /**
     * In this category, firebase = true only on the call, email, remove and text entries and on
     * the four set-from entries. The profile, photo, open, submit, tap and decline entries are
     * false. "call branded agent" also appears under ldp, so only the category tells the lookup
     * which of the two entries is meant.
     */
    AGENT_BRANDING___CALL_BRANDED_AGENT(category = "agent branding", action = "call branded agent", firebase = true),
    AGENT_BRANDING___DECLINE_BRAND_TO_AGENT(category = "agent branding", action = "decline brand to agent", firebase = false),
    AGENT_BRANDING___DECLINE_REMOVE_BRANDED_AGENT(category = "agent branding", action = "decline remove branded agent", firebase = false),
    AGENT_BRANDING___EDIT_MY_PROFILE(category = "agent branding", action = "edit my profile", firebase = false),
    AGENT_BRANDING___EDIT_MY_PROFILE_ERROR(category = "agent branding", action = "edit my profile error", firebase = false),
    AGENT_BRANDING___EDIT_MY_PROFILE_SUCCESSFUL(category = "agent branding", action = "edit my profile successful", firebase = false),
    AGENT_BRANDING___EDIT_PHOTO(category = "agent branding", action = "edit photo", firebase = false),
    AGENT_BRANDING___EMAIL_BRANDED_AGENT(category = "agent branding", action = "email branded agent", firebase = true),
    AGENT_BRANDING___OPEN_BRANDED_AGENT_PROFILE(category = "agent branding", action = "open branded agent profile", firebase = false),
    AGENT_BRANDING___OPEN_MY_PROFILE(category = "agent branding", action = "open my profile", firebase = false),
    AGENT_BRANDING___REMOVE_BRANDED_AGENT(category = "agent branding", action = "remove branded agent", firebase = true),
    /**
     * These four set-from entries are the only ones in the enum that pass shortAction. For
     * example, shortAction reads "set from chat" while action stays "set branded agent from chat".
     * For that reason fromCategoryAndAction("agent branding", "set from chat") returns null.
     */
    AGENT_BRANDING___SET_BRANDED_AGENT_FROM_CHAT(category = "agent branding", action = "set branded agent from chat", shortAction = "set from chat", firebase = true),
    AGENT_BRANDING___SET_BRANDED_AGENT_FROM_DIRECTORY(category = "agent branding", action = "set branded agent from directory", shortAction = "set from directory", firebase = true),
    AGENT_BRANDING___SET_BRANDED_AGENT_FROM_LINK(category = "agent branding", action = "set branded agent from link", shortAction = "set from link", firebase = true),
    AGENT_BRANDING___SET_BRANDED_AGENT_FROM_SIGN_IN(category = "agent branding", action = "set branded agent from sign in", shortAction = "set from sign in", firebase = true),
    AGENT_BRANDING___SUBMIT_EDIT_MY_PROFILE(category = "agent branding", action = "submit edit my profile", firebase = false),
    AGENT_BRANDING___TAP_REMOVE_BRANDED_AGENT(category = "agent branding", action = "tap remove branded agent", firebase = false),
    AGENT_BRANDING___TEXT_BRANDED_AGENT(category = "agent branding", action = "text branded agent", firebase = true),

    /**
     * Every agent roster entry is firebase = true. "call agent" here and "call branded agent"
     * above are different action strings, so a lookup needs the exact text of the entry it wants.
     */
    AGENT_ROSTER___CALL_AGENT(category = "agent roster", action = "call agent", firebase = true),
    AGENT_ROSTER___EMAIL_AGENT(category = "agent roster", action = "email agent", firebase = true),
    AGENT_ROSTER___OPEN_AGENT_ROSTER(category = "agent roster", action = "open agent roster", firebase = true),
    AGENT_ROSTER___SEARCH_AGENT_ROSTER(category = "agent roster", action = "search agent roster", firebase = true),
    AGENT_ROSTER___SELECT_AGENT(category = "agent roster", action = "select agent", firebase = true),
    AGENT_ROSTER___TEXT_AGENT(category = "agent roster", action = "text agent", firebase = true),

    /**
     * This category has one entry, so ("augmented reality", "open spot") is the only pair that
     * resolves within it.
     */
    AUGMENTED_REALITY___OPEN_SPOT(category = "augmented reality", action = "open spot", firebase = true),

    CHAT___COMPOSE_CHAT(category = "chat", action = "compose chat", firebase = true),
    CHAT___FIND_CONTACT(category = "chat", action = "find contact", firebase = true),
    CHAT___OPEN_A_CHAT(category = "chat", action = "open a chat", firebase = true),
    CHAT___OPEN_CONTACT(category = "chat", action = "open contact", firebase = true),
    CHAT___OPEN_CONVERSATION_LIST(category = "chat", action = "open conversation list", firebase = true),
    CHAT___SELECT_CONTACT(category = "chat", action = "select contact", firebase = true),
    /**
     * This action and the one two lines below differ only by the word "chat" ("send chat from ldp
     * widget" versus "send from ldp widget"). They are separate constants, and a lookup returns
     * whichever one matches the string exactly.
     */
    CHAT___SEND_CHAT_FROM_LDP_WIDGET(category = "chat", action = "send chat from ldp widget", firebase = true),
    CHAT___SEND_FROM_AGENT_ROSTER(category = "chat", action = "send from agent roster", firebase = true),
    CHAT___SEND_FROM_LDP_WIDGET(category = "chat", action = "send from ldp widget", firebase = true),
    CHAT___SHARE_PROPERTY(category = "chat", action = "share property", firebase = true),

    /**
     * Both commute time entries are firebase = true. The add and edit actions differ only in their
     * first word, so they cannot be swapped in a lookup.
     */
    COMMUTE_TIME___ADD_COMMUTE_LOCATION(category = "commute time", action = "add commute location", firebase = true),
    COMMUTE_TIME___EDIT_COMMUTE_LOCATION(category = "commute time", action = "edit commute location", firebase = true),

    /**
     * Every draw tool entry is firebase = true.
     */
    DRAW_TOOL___APPLY_DRAW_TOOL(category = "draw tool", action = "apply draw tool", firebase = true),
    DRAW_TOOL___CANCEL_DRAW_TOOL(category = "draw tool", action = "cancel draw tool", firebase = true),
    DRAW_TOOL___DRAW_ON_MAP(category = "draw tool", action = "draw on map", firebase = true),
    DRAW_TOOL___OPEN_CIRCLE_DRAW(category = "draw tool", action = "open circle draw", firebase = true),

    /**
     * The ldp category reuses action strings found elsewhere, such as "call branded agent" from
     * agent branding and "call company" from menu. ("ldp", "call company") returns
     * LDP___CALL_COMPANY, while ("menu", "call company") returns MENU___CALL_COMPANY, because the
     * category is checked alongside the action.
     */
    LDP___CALL_BRANDED_AGENT(category = "ldp", action = "call branded agent", firebase = true),
    LDP___CALL_BRANDED_OFFICE(category = "ldp", action = "call branded office", firebase = true),
    LDP___CALL_CO_LISTING_AGENT(category = "ldp", action = "call co listing agent", firebase = true),
    LDP___CALL_COMPANY(category = "ldp", action = "call company", firebase = true),
    LDP___CALL_LISTING_AGENT(category = "ldp", action = "call listing agent", firebase = true),
    LDP___CALL_OFFICE(category = "ldp", action = "call office", firebase = true),
    LDP___EMAIL_BRANDED_AGENT(category = "ldp", action = "email branded agent", firebase = true),
    LDP___EMAIL_BRANDED_OFFICE(category = "ldp", action = "email branded office", firebase = true),
    LDP___EMAIL_CO_LISTING_AGENT(category = "ldp", action = "email co listing agent", firebase = true),
    LDP___EMAIL_COMPANY(category = "ldp", action = "email company", firebase = true),
    LDP___EMAIL_LISTING_AGENT(category = "ldp", action = "email listing agent", firebase = true),
    LDP___EMAIL_OFFICE(category = "ldp", action = "email office", firebase = true),
    LDP___MAP_VIEW(category = "ldp", action = "map view", firebase = true),
    LDP___OPEN_ATTACHMENT(category = "ldp", action = "open attachment", firebase = true),
    LDP___OPEN_DIRECTIONS(category = "ldp", action = "open directions", firebase = true),
    LDP___OPEN_INTEGRATION(category = "ldp", action = "open integration", firebase = true),
    LDP___OPEN_LDP(category = "ldp", action = "open ldp", firebase = true),
    LDP___OPEN_PHOTO_VIEWER(category = "ldp", action = "open photo viewer", firebase = true),
    LDP___OPEN_SHARE_PROPERTY(category = "ldp", action = "open share property", firebase = true),
    LDP___REQUEST_INFORMATION(category = "ldp", action = "request information", firebase = true),
    LDP___REQUEST_SHOWING(category = "ldp", action = "request showing", firebase = true),
    LDP___SHARE_ATTACHMENT(category = "ldp", action = "share attachment", firebase = true),
    LDP___SHARE_PROPERTY(category = "ldp", action = "share property", firebase = true),
    LDP___STREET_VIEW(category = "ldp", action = "street view", firebase = true),
    LDP___TEXT_BRANDED_AGENT(category = "ldp", action = "text branded agent", firebase = true),
    LDP___TEXT_BRANDED_OFFICE(category = "ldp", action = "text branded office", firebase = true),
    LDP___TEXT_COMPANY(category = "ldp", action = "text company", firebase = true),
    LDP___TEXT_LISTING_AGENT(category = "ldp", action = "text listing agent", firebase = true),
    LDP___TEXT_OFFICE(category = "ldp", action = "text office", firebase = true),

    /**
     * "open map legend" exists under both list and map, so ("list", "open map legend") finds
     * LIST___OPEN_MAP_LEGEND, not the map entry further down.
     */
    LIST___OPEN_LIST(category = "list", action = "open list", firebase = true),
    LIST___OPEN_MAP_LEGEND(category = "list", action = "open map legend", firebase = true),
    LIST___SORT(category = "list", action = "sort", firebase = true),

    /**
     * ("map", "open map legend") resolves to this entry. The list entry with the same action is
     * skipped because its category differs.
     */
    MAP___OPEN_MAP_LEGEND(category = "map", action = "open map legend", firebase = true),
    MAP___SWITCH_MAP_VIEWS(category = "map", action = "switch map views", firebase = true),

    /**
     * In the menu category, firebase = false on contact support, my listings, open app suggestions
     * and showing integration. The other menu entries are true.
     */
    MENU___CALL_COMPANY(category = "menu", action = "call company", firebase = true),
    MENU___CONTACT_SUPPORT(category = "menu", action = "contact support", firebase = false),
    MENU___EMAIL_COMPANY(category = "menu", action = "email company", firebase = true),
    MENU___LOG_OUT(category = "menu", action = "log out", firebase = true),
    MENU___MY_LISTINGS(category = "menu", action = "my listings", firebase = false),
    MENU___OPEN_APP_FEEDBACK(category = "menu", action = "open app feedback", firebase = true),
    MENU___OPEN_APP_SUGGESTIONS(category = "menu", action = "open app suggestions", firebase = false),
    MENU___OPEN_SHARE_MY_APP(category = "menu", action = "open share my app", firebase = true),
    MENU___PRIVACY_POLICY(category = "menu", action = "privacy policy", firebase = true),
    MENU___SEND_SHARE_THIS_APP(category = "menu", action = "send share this app", firebase = true),
    MENU___SHOWING_INTEGRATION(category = "menu", action = "showing integration", firebase = false),
    MENU___TERMS_OF_USE(category = "menu", action = "terms of use", firebase = true),

    /**
     * Every mls integration entry has firebase = false.
     */
    MLS_INTEGRATION___ACCESS_CARTS(category = "mls integration", action = "access carts", firebase = false),
    MLS_INTEGRATION___ACCESS_CONTACTS(category = "mls integration", action = "access contacts", firebase = false),
    MLS_INTEGRATION___ACCESS_SAVED_SEARCHES(category = "mls integration", action = "access saved searches", firebase = false),
    MLS_INTEGRATION___ADD_CONTACT(category = "mls integration", action = "add contact", firebase = false),
    MLS_INTEGRATION___ADD_LISTING_TO_CART(category = "mls integration", action = "add listing to cart", firebase = false),
    MLS_INTEGRATION___ADD_LISTING_TO_CONTACT_CART(category = "mls integration", action = "add listing to contact cart", firebase = false),
    MLS_INTEGRATION___ADD_PHOTO(category = "mls integration", action = "add photo", firebase = false),
    MLS_INTEGRATION___EDIT_CONTACT(category = "mls integration", action = "edit contact", firebase = false),
    MLS_INTEGRATION___EDIT_LISTING(category = "mls integration", action = "edit listing", firebase = false),
    MLS_INTEGRATION___VIEW_CART(category = "mls integration", action = "view cart", firebase = false),
    MLS_INTEGRATION___VIEW_CONTACT(category = "mls integration", action = "view contact", firebase = false),
    MLS_INTEGRATION___VIEW_CONTACT_AUTO_EMAILS(category = "mls integration", action = "view contact auto emails", firebase = false),
    MLS_INTEGRATION___VIEW_CONTACT_CART(category = "mls integration", action = "view contact cart", firebase = false),
    MLS_INTEGRATION___VIEW_CONTACT_SAVED_SEARCH(category = "mls integration", action = "view contact saved search", firebase = false),
    MLS_INTEGRATION___VIEW_SAVED_SEARCH(category = "mls integration", action = "view saved search", firebase = false),

    /**
     * Only the close and open advanced options entries in this category are false. Opening the
     * calculator, filtering and the lead form entries are true.
     */
    MORTGAGE_CALCULATOR___CLOSE_ADVANCED_OPTIONS(category = "mortgage calculator", action = "close advanced options", firebase = false),
    MORTGAGE_CALCULATOR___FILTER_MORTGAGE_CALCULATOR(category = "mortgage calculator", action = "filter mortgage calculator", firebase = true),
    MORTGAGE_CALCULATOR___OPEN_ADVANCED_OPTIONS(category = "mortgage calculator", action = "open advanced options", firebase = false),
    MORTGAGE_CALCULATOR___OPEN_LEAD_FORM(category = "mortgage calculator", action = "open lead form", firebase = true),
    MORTGAGE_CALCULATOR___OPEN_MORTGAGE_CALCULATOR(category = "mortgage calculator", action = "open mortgage calculator", firebase = true),
    MORTGAGE_CALCULATOR___SUBMIT_LEAD_FORM(category = "mortgage calculator", action = "submit lead form", firebase = true),

    /**
     * In onboarding, only "login", "submit phone number" and "submit verification code" are
     * firebase = true. The cancel, choose, log in and submit login entries are false.
     */
    ONBOARDING___CANCEL_CHOOSE_MLS(category = "onboarding", action = "cancel choose mls", firebase = false),
    ONBOARDING___CANCEL_LOGIN(category = "onboarding", action = "cancel login", firebase = false),
    ONBOARDING___CHOOSE_MLS(category = "onboarding", action = "choose mls", firebase = false),
    ONBOARDING___LOG_IN(category = "onboarding", action = "log in", firebase = false),
    ONBOARDING___LOG_IN_MLS(category = "onboarding", action = "log in mls", firebase = false),
    /**
     * "log in" two lines above and "login" here are distinct strings, so the spacing alone decides
     * which onboarding entry a lookup returns. ("account", "login") gives ACCOUNT___LOGIN instead,
     * because the category differs.
     */
    ONBOARDING___LOGIN(category = "onboarding", action = "login", firebase = true),
    ONBOARDING___SUBMIT_LOGIN(category = "onboarding", action = "submit login", firebase = false),
    ONBOARDING___SUBMIT_PHONE_NUMBER(category = "onboarding", action = "submit phone number", firebase = true),
    ONBOARDING___SUBMIT_VERIFICATION_CODE(category = "onboarding", action = "submit verification code", firebase = true),

    /**
     * Every search entry is firebase = true. The actions keep their wording as written, for
     * example "chose autocomplete", so lookups must use that exact past-tense form.
     */
    SEARCH___CHOSE_AUTOCOMPLETE(category = "search", action = "chose autocomplete", firebase = true),
    SEARCH___CLEAR_SEARCH(category = "search", action = "clear search", firebase = true),
    SEARCH___HIDDEN_HOMES(category = "search", action = "hidden homes", firebase = true),
    SEARCH___HIT_SEARCH_BUTTON(category = "search", action = "hit search button", firebase = true),
    SEARCH___OPEN_SEARCH_FILTERS(category = "search", action = "open search filters", firebase = true),
    SEARCH___RESET_SEARCH(category = "search", action = "reset search", firebase = true),
    SEARCH___SAVED_FAVORITES(category = "search", action = "saved favorites", firebase = true),
    SEARCH___SAVED_SEARCH(category = "search", action = "saved search", firebase = true),
    SEARCH___SELECT_CURRENT_LOCATION(category = "search", action = "select current location", firebase = true),

    /**
     * Both session entries are firebase = true.
     */
    SESSION___APP_LAUNCH(category = "session", action = "app launch", firebase = true),
    /**
     * The action is "first launch", so ("session", "first app launch") returns null even though
     * the constant's name contains FIRST_APP_LAUNCH. Lookups go by the strings, not by the entry
     * names.
     */
    SESSION___FIRST_APP_LAUNCH(category = "session", action = "first launch", firebase = true),

    /**
     * Web integration events, none of which are sent to Firebase
     */
    WEB_INTEGRATION___ACCESSIBILITY_NOTICE(category = "web integration", action = "Accessibility Notice", firebase = false),
    /**
     * Web integration actions mostly keep title case, while "attachment" is lowercase. Because the
     * lookup uses exact equality, ("web integration", "privacy policy") returns null, and only
     * "Privacy Policy" finds WEB_INTEGRATION___PRIVACY_POLICY. Likewise, "Matrix", "Launch Matrix"
     * and "View in Matrix" are three separate entries.
     */
    WEB_INTEGRATION___ATTACHMENT(category = "web integration", action = "attachment", firebase = false),
    WEB_INTEGRATION___DISCLOSURE(category = "web integration", action = "Disclosure", firebase = false),
    WEB_INTEGRATION___DOWN_PAYMENT_RESOURCE(category = "web integration", action = "Down Payment Resource", firebase = false),
    WEB_INTEGRATION___EDIT_LISTING(category = "web integration", action = "Edit Listing", firebase = false),
    WEB_INTEGRATION___ELECTRONIC_EARNEST_MONEY_DEPOSIT(category = "web integration", action = "Electronic Earnest Money Deposit", firebase = false),
    WEB_INTEGRATION___EULA(category = "web integration", action = "EULA", firebase = false),
    WEB_INTEGRATION___LAUNCH_MATRIX(category = "web integration", action = "Launch Matrix", firebase = false),
    WEB_INTEGRATION___MATRIX(category = "web integration", action = "Matrix", firebase = false),
    WEB_INTEGRATION___OTHER(category = "web integration", action = "Other", firebase = false),
    WEB_INTEGRATION___PRIVACY_POLICY(category = "web integration", action = "Privacy Policy", firebase = false),
    WEB_INTEGRATION___REALIST(category = "web integration", action = "Realist", firebase = false),
    WEB_INTEGRATION___SCHEDULE_A_SHOWING_IN_CSS(category = "web integration", action = "Schedule a Showing in CSS", firebase = false),
    WEB_INTEGRATION___SCHEDULE_WITH_SHOWINGTIME(category = "web integration", action = "Schedule with ShowingTime", firebase = false),
    WEB_INTEGRATION___TERMS_OF_USE(category = "web integration", action = "Terms of Use", firebase = false),
    WEB_INTEGRATION___TOUCHBASE(category = "web integration", action = "Touchbase", firebase = false),
    WEB_INTEGRATION___TRANSACTION_DESK(category = "web integration", action = "Transaction Desk", firebase = false),
    WEB_INTEGRATION___VIEW_IN_MATRIX(category = "web integration", action = "View in Matrix", firebase = false),
    WEB_INTEGRATION___VIEW_VIRTUAL_TOUR(category = "web integration", action = "View Virtual Tour", firebase = false),
    WEB_INTEGRATION___VIRTUAL_TOUR(category = "web integration", action = "Virtual Tour", firebase = false),
    WEB_INTEGRATION___WHAT_IS_MY_HOME_WORTH(category = "web integration", action = "What Is My Home Worth", firebase = false),
    /**
     * The semicolon ends the entry list. It is required because the enum body goes on to declare a
     * property and a companion object after the constants.
     */
    ;

    /**
     * This property is initialized from the constructor parameter of the same name, once per
     * constant at creation. ACCOUNT___LOGIN passes no shortAction, so it gets "login".
     * AGENT_BRANDING___SET_BRANDED_AGENT_FROM_LINK gets "set from link". The property's type is
     * non-null String even though the parameter is nullable, because the elvis operator always
     * supplies action when the parameter is null.
     */
    val shortAction = shortAction ?: action

    companion object {

        @JvmStatic
        fun fromCategoryAndAction(category: String, action: String): AnalyticEvent? {
            // values() builds a new array of all constants in declaration order on each call, so
            // every lookup is a linear scan over all entries. Callers doing many lookups pay that
            // cost each time.
            for (this_ in values()) {
                // The && checks category first and compares action only when the category already
                // matched. Both comparisons are case-sensitive and use action, never shortAction.
                // The first matching entry in declaration order is returned, so if two entries
                // ever shared a category and action, the later one could not be reached through
                // this method.
                if (this_.category == category && this_.action == action) return this_
            }
            // This is reached only when no entry matches both strings, for example for an unknown
            // category or a wrongly cased action. The caller gets null instead of the exception
            // that valueOf would throw for an unknown name.
            return null
        }
    }
}
