/*
 * Holds named int constants for layouts in one final class. The first block is literal values laid
 * out in rows by letter, and each row pairs a base value with one to three variant values. The
 * second block copies its values from the R.layout fields of the same name. The class has no
 * behaviour, so callers read the fields directly. The literal fields are compile-time constants
 * that Java inlines into each caller, so a changed number takes effect only where callers are
 * recompiled. No two literal values in the class are equal, but several of their runs are not
 * contiguous.
 */
package com.aldevex;

/**
 * Declared final with only static fields, so it serves purely as a namespace; it still gets Java's
 * implicit public no-argument constructor, which nothing here calls.
 */
public final class LayoutIds2
{
    /**
     * The uppercase base values rise by one from 2131492943 for A to 2131492968 for Z, which is 26
     * values with no gaps. They continue straight on from resourceLowerZ at 2131492942.
     */
    public static final int resourceUpperA = 2131492943;
    /**
     * The uppercase Variant values rise by one from 2131492995 for A to 2131493001 for G, carrying
     * on from the lowercase Variant run that ends at 2131492994. H's Variant then jumps to
     * 2131493096, so this series is split in two.
     */
    public static final int resourceUpperAVariant = 2131492995;
    /**
     * The uppercase SecondVariant series starts at 2131493233, one past
     * resourceLowerZSecondVariant, but it skips 2131493240, 2131493245, 2131493247, 2131493259 and
     * 2131493261. A letter's value therefore cannot be computed as A's value plus the letter's
     * position: H is A plus 7 by position but holds A plus 8.
     */
    public static final int resourceUpperASecondVariant = 2131493233;

    /**
     * Fills the B row's base slot under a descriptive name. Its value 2131492944 lies between
     * resourceUpperA and resourceUpperC, so stepping by one from A's value lands on it.
     */
    public static final int fragment_option_select = 2131492944;
    public static final int resourceUpperBVariant = 2131492996;
    public static final int resourceUpperBSecondVariant = 2131493234;

    public static final int resourceUpperC = 2131492945;
    public static final int resourceUpperCVariant = 2131492997;
    /**
     * Fills the C row's SecondVariant slot under a descriptive name, at 2131493235, two past
     * resourceUpperASecondVariant.
     */
    public static final int form_checkbox_field = 2131493235;

    public static final int resourceUpperD = 2131492946;
    public static final int resourceUpperDVariant = 2131492998;
    public static final int resourceUpperDSecondVariant = 2131493236;

    public static final int resourceUpperE = 2131492947;
    public static final int resourceUpperEVariant = 2131492999;
    /**
     * Fills the E row's SecondVariant slot at 2131493237, inside the unbroken A-to-G stretch of
     * that series.
     */
    public static final int form_date_field = 2131493237;

    public static final int resourceUpperF = 2131492948;
    public static final int resourceUpperFVariant = 2131493000;
    public static final int resourceUpperFSecondVariant = 2131493238;

    /**
     * G is the last uppercase row whose three values all sit in unbroken runs: its Variant
     * 2131493001 ends the first Variant run, and its SecondVariant 2131493239 is exactly A's value
     * plus 6.
     */
    public static final int resourceUpperG = 2131492949;
    public static final int resourceUpperGVariant = 2131493001;
    public static final int resourceUpperGSecondVariant = 2131493239;

    public static final int resourceUpperH = 2131492950;
    /**
     * Starts the second uppercase Variant run: H at 2131493096 through N at 2131493102 rise by one
     * each.
     */
    public static final int resourceUpperHVariant = 2131493096;
    /**
     * 2131493241 is two past G's 2131493239 and is the first skip in the SecondVariant series.
     */
    public static final int resourceUpperHSecondVariant = 2131493241;

    public static final int resourceUpperI = 2131492951;
    public static final int resourceUpperIVariant = 2131493097;
    public static final int resourceUpperISecondVariant = 2131493242;

    public static final int resourceUpperJ = 2131492952;
    public static final int resourceUpperJVariant = 2131493098;
    public static final int resourceUpperJSecondVariant = 2131493243;

    public static final int resourceUpperK = 2131492953;
    public static final int resourceUpperKVariant = 2131493099;
    public static final int resourceUpperKSecondVariant = 2131493244;

    public static final int resourceUpperL = 2131492954;
    public static final int resourceUpperLVariant = 2131493100;
    /**
     * 2131493246 skips 2131493245, and M below skips 2131493247. From L onward each SecondVariant
     * lies further from A than the letter's position alone gives: L is A plus 13, not plus 11.
     */
    public static final int resourceUpperLSecondVariant = 2131493246;

    public static final int resourceUpperM = 2131492955;
    public static final int resourceUpperMVariant = 2131493101;
    /**
     * After M's 2131493248, the SecondVariant values for N through W rise by one up to 2131493258.
     */
    public static final int resourceUpperMSecondVariant = 2131493248;

    public static final int resourceUpperN = 2131492956;
    public static final int resourceUpperNVariant = 2131493102;
    public static final int resourceUpperNSecondVariant = 2131493249;

    public static final int resourceUpperO = 2131492957;
    /**
     * The O Variant, 2131493104, skips 2131493103. P through Z then rise by one to 2131493115, the
     * value just before resourceLowerASecondVariant.
     */
    public static final int resourceUpperOVariant = 2131493104;
    public static final int resourceUpperOSecondVariant = 2131493250;

    public static final int resourceUpperP = 2131492958;
    public static final int resourceUpperPVariant = 2131493105;
    public static final int resourceUpperPSecondVariant = 2131493251;

    public static final int resourceUpperQ = 2131492959;
    public static final int resourceUpperQVariant = 2131493106;
    public static final int resourceUpperQSecondVariant = 2131493252;

    public static final int resourceUpperR = 2131492960;
    public static final int resourceUpperRVariant = 2131493107;
    public static final int resourceUpperRSecondVariant = 2131493253;

    public static final int resourceUpperS = 2131492961;
    public static final int resourceUpperSVariant = 2131493108;
    public static final int resourceUpperSSecondVariant = 2131493254;

    public static final int resourceUpperT = 2131492962;
    public static final int resourceUpperTVariant = 2131493109;
    public static final int resourceUpperTSecondVariant = 2131493255;

    public static final int resourceUpperU = 2131492963;
    public static final int resourceUpperUVariant = 2131493110;
    public static final int resourceUpperUSecondVariant = 2131493256;

    public static final int resourceUpperV = 2131492964;
    public static final int resourceUpperVVariant = 2131493111;
    public static final int resourceUpperVSecondVariant = 2131493257;

    public static final int resourceUpperW = 2131492965;
    public static final int resourceUpperWVariant = 2131493112;
    public static final int resourceUpperWSecondVariant = 2131493258;

    public static final int resourceUpperX = 2131492966;
    public static final int resourceUpperXVariant = 2131493113;
    /**
     * 2131493260 skips 2131493259, and the Y row's 2131493262 skips 2131493261. Z's 2131493263 is
     * the last uppercase value and sits just before resourceLowerAThirdVariant.
     */
    public static final int resourceUpperXSecondVariant = 2131493260;

    public static final int resourceUpperY = 2131492967;
    public static final int resourceUpperYVariant = 2131493114;
    public static final int resourceUpperYSecondVariant = 2131493262;

    public static final int resourceUpperZ = 2131492968;
    public static final int resourceUpperZVariant = 2131493115;
    public static final int resourceUpperZSecondVariant = 2131493263;

    /**
     * Lowercase rows carry up to four values. Their base values rise by one from 2131492892 for a
     * to 2131492913 for v, then jump for w and x and jump again for y and z.
     */
    public static final int resourceLowerA = 2131492892;
    /**
     * The lowercase Variant values rise by one from 2131492969 for a to 2131492994 for z with no
     * gaps, and the uppercase Variant run carries straight on from there.
     */
    public static final int resourceLowerAVariant = 2131492969;
    /**
     * The lowercase SecondVariant values rise by one from 2131493116 for a to 2131493128 for m,
     * directly after resourceUpperZVariant.
     */
    public static final int resourceLowerASecondVariant = 2131493116;
    /**
     * ThirdVariant values exist only for a through r. They run from 2131493264 to 2131493268 for a
     * to e, then from 2131493271 to 2131493283 for f to r, so 2131493269 and 2131493270 are
     * skipped.
     */
    public static final int resourceLowerAThirdVariant = 2131493264;

    public static final int resourceLowerB = 2131492893;
    public static final int resourceLowerBVariant = 2131492970;
    public static final int resourceLowerBSecondVariant = 2131493117;
    public static final int resourceLowerBThirdVariant = 2131493265;

    /**
     * Descriptive name in the c row's base slot, 2131492894, between resourceLowerB and
     * resourceLowerD.
     */
    public static final int activity_chat_container = 2131492894;
    public static final int resourceLowerCVariant = 2131492971;
    public static final int resourceLowerCSecondVariant = 2131493118;
    public static final int resourceLowerCThirdVariant = 2131493266;

    public static final int resourceLowerD = 2131492895;
    public static final int resourceLowerDVariant = 2131492972;
    public static final int resourceLowerDSecondVariant = 2131493119;
    public static final int resourceLowerDThirdVariant = 2131493267;

    public static final int resourceLowerE = 2131492896;
    public static final int resourceLowerEVariant = 2131492973;
    /**
     * Descriptive name in the e row's SecondVariant slot, 2131493120. The option_select_header
     * field below holds the f slot at the next value.
     */
    public static final int option_select_item = 2131493120;
    public static final int resourceLowerEThirdVariant = 2131493268;

    /**
     * The base slots for f through i all carry descriptive names instead of letter names, and they
     * still rise by one from 2131492897 to 2131492900.
     */
    public static final int activity_deep_link_handler = 2131492897;
    public static final int resourceLowerFVariant = 2131492974;
    public static final int option_select_header = 2131493121;
    /**
     * Fills the f row's ThirdVariant slot, which makes three of this row's four slots descriptive
     * names.
     */
    public static final int onboarding_tutorial_page = 2131493271;

    public static final int activity_edit_listing_photos = 2131492898;
    public static final int resourceLowerGVariant = 2131492975;
    public static final int resourceLowerGSecondVariant = 2131493122;
    public static final int resourceLowerGThirdVariant = 2131493272;

    public static final int activity_edit_photo = 2131492899;
    public static final int resourceLowerHVariant = 2131492976;
    public static final int resourceLowerHSecondVariant = 2131493123;
    public static final int resourceLowerHThirdVariant = 2131493273;

    public static final int activity_expired_subscription = 2131492900;
    public static final int resourceLowerIVariant = 2131492977;
    public static final int resourceLowerISecondVariant = 2131493124;
    public static final int resourceLowerIThirdVariant = 2131493274;

    public static final int resourceLowerJ = 2131492901;
    public static final int resourceLowerJVariant = 2131492978;
    public static final int resourceLowerJSecondVariant = 2131493125;
    public static final int resourceLowerJThirdVariant = 2131493275;

    public static final int resourceLowerK = 2131492902;
    public static final int resourceLowerKVariant = 2131492979;
    public static final int resourceLowerKSecondVariant = 2131493126;
    public static final int resourceLowerKThirdVariant = 2131493276;

    public static final int resourceLowerL = 2131492903;
    public static final int resourceLowerLVariant = 2131492980;
    public static final int resourceLowerLSecondVariant = 2131493127;
    public static final int resourceLowerLThirdVariant = 2131493277;

    public static final int resourceLowerM = 2131492904;
    public static final int resourceLowerMVariant = 2131492981;
    public static final int resourceLowerMSecondVariant = 2131493128;
    public static final int resourceLowerMThirdVariant = 2131493278;

    public static final int resourceLowerN = 2131492905;
    public static final int resourceLowerNVariant = 2131492982;
    /**
     * The n SecondVariant jumps to 2131493181, which is 53 past m's 2131493128. The values for n
     * through s then rise by one to 2131493186.
     */
    public static final int resourceLowerNSecondVariant = 2131493181;
    public static final int resourceLowerNThirdVariant = 2131493279;

    public static final int resourceLowerO = 2131492906;
    public static final int resourceLowerOVariant = 2131492983;
    public static final int resourceLowerOSecondVariant = 2131493182;
    public static final int resourceLowerOThirdVariant = 2131493280;

    public static final int resourceLowerP = 2131492907;
    public static final int resourceLowerPVariant = 2131492984;
    public static final int resourceLowerPSecondVariant = 2131493183;
    public static final int resourceLowerPThirdVariant = 2131493281;

    public static final int resourceLowerQ = 2131492908;
    public static final int resourceLowerQVariant = 2131492985;
    public static final int resourceLowerQSecondVariant = 2131493184;
    public static final int resourceLowerQThirdVariant = 2131493282;

    public static final int resourceLowerR = 2131492909;
    public static final int resourceLowerRVariant = 2131492986;
    public static final int resourceLowerRSecondVariant = 2131493185;
    /**
     * Fills the r row's ThirdVariant slot at 2131493283, the last ThirdVariant. Rows s through z
     * stop at SecondVariant.
     */
    public static final int time_slider_view = 2131493283;

    public static final int resourceLowerS = 2131492910;
    public static final int resourceLowerSVariant = 2131492987;
    public static final int resourceLowerSSecondVariant = 2131493186;

    public static final int resourceLowerT = 2131492911;
    public static final int resourceLowerTVariant = 2131492988;
    /**
     * The t SecondVariant, 2131493190, is four past s's 2131493186, and u then jumps to
     * 2131493227. From u to z the values rise by one to 2131493232, just before
     * resourceUpperASecondVariant.
     */
    public static final int resourceLowerTSecondVariant = 2131493190;

    public static final int resourceLowerU = 2131492912;
    /**
     * Descriptive name in the u row's Variant slot, 2131492989, inside the unbroken lowercase
     * Variant run.
     */
    public static final int fragment_onboarding_tutorial = 2131492989;
    public static final int resourceLowerUSecondVariant = 2131493227;

    public static final int resourceLowerV = 2131492913;
    public static final int resourceLowerVVariant = 2131492990;
    public static final int resourceLowerVSecondVariant = 2131493228;

    /**
     * The w base, 2131492922, is nine past v's 2131492913, so the lowercase base run breaks here.
     */
    public static final int resourceLowerW = 2131492922;
    public static final int resourceLowerWVariant = 2131492991;
    /**
     * This field and chat_button_highlight below fill the w and x SecondVariant slots at the
     * consecutive values 2131493229 and 2131493230.
     */
    public static final int chat_button = 2131493229;

    public static final int resourceLowerX = 2131492923;
    public static final int resourceLowerXVariant = 2131492992;
    public static final int chat_button_highlight = 2131493230;

    /**
     * The y base jumps to 2131492941, eighteen past x's 2131492923, which leaves y and z as the
     * two values directly before resourceUpperA.
     */
    public static final int resourceLowerY = 2131492941;
    public static final int resourceLowerYVariant = 2131492993;
    public static final int resourceLowerYSecondVariant = 2131493231;

    public static final int resourceLowerZ = 2131492942;
    public static final int resourceLowerZVariant = 2131492994;
    public static final int resourceLowerZSecondVariant = 2131493232;

    /**
     * Unlike the literal block above, each field from here to the end copies the R.layout field of
     * the same name instead of fixing a number. Its value follows whatever R.layout holds, and it
     * is a compile-time constant, usable as a switch case label, only if that source field is one
     * too.
     */
    public final static int actionsWidget = R.layout.actionsWidget;
    /**
     * This field is separate from the literal activity_chat_container field above, which is fixed
     * at 2131492894; this one takes its value from R.layout.
     */
    public final static int activity_chat_container_tablet = R.layout.activity_chat_container_tablet;
    public final static int activity_chat_on_boarding = R.layout.activity_chat_on_boarding;
    public final static int activity_listing_details_map = R.layout.activity_listing_details_map;
    public final static int activityExpiredTrial = R.layout.activityExpiredTrial;
    public final static int activityListingDetails = R.layout.activityListingDetails;
    public final static int activityListingDetailsAction = R.layout.activityListingDetailsAction;
    public final static int agentWidget = R.layout.agentWidget;
    public final static int annotationPagerItem = R.layout.annotationPagerItem;
    public final static int cartListItem = R.layout.cartListItem;
    public final static int chat_header = R.layout.chat_header;
    public final static int chat_message_received = R.layout.chat_message_received;
    public final static int chat_message_sent = R.layout.chat_message_sent;
    public final static int chat_progress_message = R.layout.chat_progress_message;
    public final static int chat_property_received = R.layout.chat_property_received;
    public final static int chat_property_sent = R.layout.chat_property_sent;
    public final static int chat_system_message = R.layout.chat_system_message;
    public final static int chatContactBar = R.layout.chatContactBar;
    public final static int chatContactsDialog = R.layout.chatContactsDialog;
    public final static int chatConversationItem = R.layout.chatConversationItem;
    public final static int chatEditText = R.layout.chatEditText;
    public final static int chatMessageFragment = R.layout.chatMessageFragment;
    public final static int chipLayout = R.layout.chipLayout;
    public final static int commuteTimeAddItem = R.layout.commuteTimeAddItem;
    public final static int commuteTimeItem = R.layout.commuteTimeItem;
    /**
     * Field names in this block repeat their R.layout source names exactly, including all-caps
     * ones like this. Renaming a layout therefore means editing both the field name and its
     * initializer.
     */
    public final static int CONFIRM_PHONE_FORM = R.layout.CONFIRM_PHONE_FORM;
    public final static int contact_form_second = R.layout.contact_form_second;
    public final static int contactHeaderItem = R.layout.contactHeaderItem;
    public final static int contactListItem = R.layout.contactListItem;
    public final static int contactMenu = R.layout.contactMenu;
    public final static int contactMenuBranded = R.layout.contactMenuBranded;
    public final static int controller_pdf_viewer = R.layout.controller_pdf_viewer;
    public final static int cropImageDialog = R.layout.cropImageDialog;
    public final static int datePickerDialog = R.layout.datePickerDialog;
    public final static int detailsTab = R.layout.detailsTab;
    public final static int devToolDialog = R.layout.devToolDialog;
    public final static int dialog_saved_search_download = R.layout.dialog_saved_search_download;
    public final static int dialogAppFeedback = R.layout.dialogAppFeedback;
    public final static int disclosureWidget = R.layout.disclosureWidget;
    public final static int editPhoto = R.layout.editPhoto;
    public final static int editProfileFragment = R.layout.editProfileFragment;
    public final static int editSearchCriteriaLayout = R.layout.editSearchCriteriaLayout;
    public final static int environmentListItem = R.layout.environmentListItem;
    public final static int environmentUrlInput = R.layout.environmentUrlInput;
    public final static int fingerprintAuthLayout = R.layout.fingerprintAuthLayout;
    public final static int forgotPasswordLayout = R.layout.forgotPasswordLayout;
    public final static int formToggleInputField = R.layout.formToggleInputField;
    public final static int formUserInputField = R.layout.formUserInputField;
    public final static int fragment_mls_security_pin = R.layout.fragment_mls_security_pin;
    public final static int fragment_mortgage_request_form = R.layout.fragment_mortgage_request_form;
    public final static int fragment_register = R.layout.fragment_register;
    public final static int fragment_search_criteria = R.layout.fragment_search_criteria;
    public final static int fragment_sign_in = R.layout.fragment_sign_in;
    public final static int fragment_string_web = R.layout.fragment_string_web;
    public final static int fragment_verify_phone_number = R.layout.fragment_verify_phone_number;
    public final static int fragment_vow_dialog = R.layout.fragment_vow_dialog;
    public final static int fragment_vow_terms_of_use = R.layout.fragment_vow_terms_of_use;
    public final static int fragmentAccountDialog = R.layout.fragmentAccountDialog;
    public final static int fragmentAgentDetails = R.layout.fragmentAgentDetails;
    public final static int fragmentAgentProfile = R.layout.fragmentAgentProfile;
    public final static int fragmentAgentSearch = R.layout.fragmentAgentSearch;
    public final static int fragmentEditContact = R.layout.fragmentEditContact;
    public final static int fragmentEditListingPhotos = R.layout.fragmentEditListingPhotos;
    public final static int fragmentHomeSpotter = R.layout.fragmentHomeSpotter;
    public final static int fragmentListingDetailsPhoto = R.layout.fragmentListingDetailsPhoto;
    public final static int fragmentListingDetailsWidget = R.layout.fragmentListingDetailsWidget;
    public final static int fragmentMyContacts = R.layout.fragmentMyContacts;
    public final static int fragmentOnBoardingChooseAuth = R.layout.fragmentOnBoardingChooseAuth;
    public final static int fragmentOnBoardingCreateAccount = R.layout.fragmentOnBoardingCreateAccount;
    public final static int graphLayout = R.layout.graphLayout;
    public final static int groupedAnnotationListLayout = R.layout.groupedAnnotationListLayout;
    public final static int historyWidget = R.layout.historyWidget;
    public final static int listFragment = R.layout.listFragment;
    public final static int listingHeader = R.layout.listingHeader;
    public final static int map_balloon = R.layout.map_balloon;
    public final static int map_callout = R.layout.map_callout;
    public final static int map_footer_view = R.layout.map_footer_view;
    public final static int mapDirectionsWidget = R.layout.mapDirectionsWidget;
    public final static int mapFragment = R.layout.mapFragment;
    public final static int mls_list_featured_header = R.layout.mls_list_featured_header;
    public final static int mls_list_group_header = R.layout.mls_list_group_header;
    public final static int mls_list_item = R.layout.mls_list_item;
    public final static int mlsAuthentication = R.layout.mlsAuthentication;
    public final static int mlsCarts = R.layout.mlsCarts;
    public final static int mlsChangedView = R.layout.mlsChangedView;
    public final static int mlsChangeInfo = R.layout.mlsChangeInfo;
    public final static int mortgageCalculatorRow = R.layout.mortgageCalculatorRow;
    public final static int mra_dialog_chat_list = R.layout.mra_dialog_chat_list;
    public final static int myAccountDialog = R.layout.myAccountDialog;
    public final static int navigationBar = R.layout.navigationBar;
    public final static int navigationMenuView = R.layout.navigationMenuView;
    public final static int noContactsItem = R.layout.noContactsItem;
    public final static int overlayAlternate = R.layout.overlayAlternate;
    public final static int overlayFeatured = R.layout.overlayFeatured;
    public final static int overlayStandard = R.layout.overlayStandard;
    public final static int participantListItem = R.layout.participantListItem;
    public final static int photoTitleItem = R.layout.photoTitleItem;
    public final static int progressButton = R.layout.progressButton;
    public final static int progressTextView = R.layout.progressTextView;
    public final static int propertyListSortView = R.layout.propertyListSortView;
    public final static int rangeSelectDialog = R.layout.rangeSelectDialog;
    public final static int register_input_field = R.layout.register_input_field;
    public final static int remarksWidget = R.layout.remarksWidget;
    public final static int requestFormSuccess = R.layout.requestFormSuccess;
    public final static int requestFormTabs = R.layout.requestFormTabs;
    public final static int rosterAgentItem = R.layout.rosterAgentItem;
    public final static int savedSearchList = R.layout.savedSearchList;
    public final static int savedSearchListItem = R.layout.savedSearchListItem;
    public final static int schoolInfoWidget = R.layout.schoolInfoWidget;
    public final static int select_mls_fragment = R.layout.select_mls_fragment;
    public final static int shareAppDescription = R.layout.shareAppDescription;
    public final static int SIMPLE_SPINNER_ITEM_SECONDVIEW = R.layout.SIMPLE_SPINNER_ITEM_SECONDVIEW;
    public final static int sortOptionItem = R.layout.sortOptionItem;
    public final static int statusBarView = R.layout.statusBarView;
    public final static int userAccountView = R.layout.userAccountView;
    public final static int walkScoreWidget = R.layout.walkScoreWidget;
    /**
     * This is the last copied field. Adding a layout means adding one more line of the same form,
     * since the class has no methods that list its fields.
     */
    public final static int ZIP_LOCATION = R.layout.ZIP_LOCATION;
}
