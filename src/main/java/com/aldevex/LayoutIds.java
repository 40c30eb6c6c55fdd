/*
 * Holds integer identifiers for layouts. Two of them are fixed numeric literals; the rest are
 * copied from R.layout, so they stay in step with the generated resource class. Code that inflates
 * screens, dialogs, list rows and widgets can refer to these fields instead of R. Because the
 * literal values are not tied to R, they keep their numbers even if the resource table is
 * renumbered, while every R-backed field changes with it. Adding a layout here means adding the
 * matching R.layout entry first, or the class will not compile.
 */
package com.aldevex;

/**
 * Constants referencing layout ids.
 */
public final class LayoutIds {

    /**
     * Fixed literals, not looked up from R, so a build that renumbers resources leaves these two
     * unchanged.
     */
    public final static int sort_button_labels = 2130903040;
    public final static int sort_labels = 2130903041;

    /**
     * Each field below is a direct alias of the R.layout entry of the same name.
     */
    public final static int agentLogin = R.layout.agentLogin;
    public final static int autoEmailRow = R.layout.autoEmailRow;
    public final static int autoEmails = R.layout.autoEmails;
    public final static int cartListItem = R.layout.cartListItem;
    public final static int contactDetailsLayout = R.layout.contactDetailsLayout;
    public final static int contactVerificationLayout = R.layout.contactVerificationLayout;
    public final static int dialogBrandPrompt = R.layout.dialogBrandPrompt;
    public final static int dialogChatContactDetails = R.layout.dialogChatContactDetails;
    public final static int dialogSaveSearch = R.layout.dialogSaveSearch;
    public final static int fragmentLogin = R.layout.fragmentLogin;
    public final static int fragmentMapLegend = R.layout.fragmentMapLegend;
    public final static int fragmentMessageAnyOne = R.layout.fragmentMessageAnyOne;
    public final static int fragmentMlsAccount = R.layout.fragmentMlsAccount;
    public final static int image_grid_item = R.layout.image_grid_item;
    public final static int inline_message_view = R.layout.inline_message_view;
    public final static int itemScheduleDate = R.layout.itemScheduleDate;
    public final static int list_item_chat = R.layout.list_item_chat;
    public final static int list_item_conversation = R.layout.list_item_conversation;
    public final static int listItemContactPhone = R.layout.listItemContactPhone;
    public final static int mortgage_calculator_details_view = R.layout.mortgage_calculator_details_view;
    public final static int photo_list_item = R.layout.photo_list_item;
    public final static int widgetMortgageCalc = R.layout.widgetMortgageCalc;
    public final static int widgetOpenHouse = R.layout.widgetOpenHouse;
    public final static int widgetOpenHouseTabs = R.layout.widgetOpenHouseTabs;
    public final static int widgetParagraph = R.layout.widgetParagraph;
}
