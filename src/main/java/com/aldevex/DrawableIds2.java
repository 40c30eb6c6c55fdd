/*
 * Gives the app's drawables a single place in code, with each field copying the int of the
 * R.drawable entry of the same name. Callers pass these ids to the usual resource APIs to get the
 * drawable itself. The class holds no state beyond the constants and has no methods.
 */
package com.aldevex;

/**
 * Constants referencing drawables.
 */
public final class DrawableIds2 {

    /**
     * Each initializer refers to a generated resource field, so deleting or renaming a drawable
     * breaks compilation here until its field is changed or removed.
     */
    public final static int actionBackground = R.drawable.actionBackground;
    /**
     * These are five independent ids, and the digits belong only to the resource names. Nothing
     * requires the ids to be consecutive, so amenityCategory3 cannot be reached by adding 3 to
     * amenityCategory0; each must be named.
     */
    public final static int amenityCategory0 = R.drawable.amenityCategory0;
    public final static int amenityCategory1 = R.drawable.amenityCategory1;
    public final static int amenityCategory2 = R.drawable.amenityCategory2;
    public final static int amenityCategory3 = R.drawable.amenityCategory3;
    public final static int amenityCategory4 = R.drawable.amenityCategory4;
    /**
     * The loading image and the placeholder are two separate resources, so changing one leaves the
     * other as it was.
     */
    public final static int avatarLoading = R.drawable.avatarLoading;
    public final static int avatarPlaceholder = R.drawable.avatarPlaceholder;
    public final static int bikeIcon = R.drawable.bikeIcon;
    public final static int chatIcon = R.drawable.chatIcon;
    /**
     * The selected look is its own drawable with its own id, so showing the selection means
     * swapping chatIcon for this id.
     */
    public final static int chatIconSelected = R.drawable.chatIconSelected;
    public final static int chatSupportAvatar = R.drawable.chatSupportAvatar;
    public final static int chipBackground = R.drawable.chipBackground;
    public final static int clearIcon = R.drawable.clearIcon;
    /**
     * collapsedIcon and expandedIcon form a pair but sit apart here, because the fields follow the
     * alphabetical order of the resource names.
     */
    public final static int collapsedIcon = R.drawable.collapsedIcon;
    public final static int contactLogo = R.drawable.contactLogo;
    public final static int contactLogoDefault = R.drawable.contactLogoDefault;
    public final static int coordinateImagePlaceholder = R.drawable.coordinateImagePlaceholder;
    public final static int coordinateNoImage = R.drawable.coordinateNoImage;
    public final static int customContactLogo = R.drawable.customContactLogo;
    public final static int defaultAvatar = R.drawable.defaultAvatar;
    public final static int defaultContactLogo = R.drawable.defaultContactLogo;
    public final static int defaultReciprocityIcon = R.drawable.defaultReciprocityIcon;
    public final static int driveIcon = R.drawable.driveIcon;
    public final static int expandedIcon = R.drawable.expandedIcon;
    public final static int findContactIcon = R.drawable.findContactIcon;
    public final static int fingerprintIcon = R.drawable.fingerprintIcon;
    /**
     * ic_back here and icBack further down refer to two different resource names, and each field
     * follows only its own.
     */
    public final static int ic_back = R.drawable.ic_back;
    public final static int ic_chat = R.drawable.ic_chat;
    public final static int ic_email = R.drawable.ic_email;
    /**
     * The four message-status icons are separate resources: failed, pending, read and sent.
     */
    public final static int ic_message_failed = R.drawable.ic_message_failed;
    public final static int ic_message_pending = R.drawable.ic_message_pending;
    public final static int ic_message_read = R.drawable.ic_message_read;
    public final static int ic_message_sent = R.drawable.ic_message_sent;
    public final static int ic_notification = R.drawable.ic_notification;
    public final static int ic_phone = R.drawable.ic_phone;
    public final static int ic_reply = R.drawable.ic_reply;
    public final static int ic_swipe_delete = R.drawable.ic_swipe_delete;
    public final static int icBack = R.drawable.icBack;
    public final static int icDrawer = R.drawable.icDrawer;
    public final static int imageError = R.drawable.imageError;
    public final static int imageLoading = R.drawable.imageLoading;
    public final static int menuButtonBackground = R.drawable.menuButtonBackground;
    public final static int mls_item_icon = R.drawable.mls_item_icon;
    /**
     * The collapsed and expanded photo-count backgrounds are separate drawables, chosen by
     * swapping ids rather than by a state.
     */
    public final static int photoCountBackgroundCollapsed = R.drawable.photoCountBackgroundCollapsed;
    public final static int photoCountBackgroundExpanded = R.drawable.photoCountBackgroundExpanded;
    public final static int photoPlaceholder = R.drawable.photoPlaceholder;
    public final static int pieSegment = R.drawable.pieSegment;
    public final static int priceDropBackground = R.drawable.priceDropBackground;
    public final static int priceDropIcon = R.drawable.priceDropIcon;
    public final static int requestFormBackground = R.drawable.requestFormBackground;
    public final static int ribbon = R.drawable.ribbon;
    public final static int search_divider = R.drawable.search_divider;
    public final static int search_list_background = R.drawable.search_list_background;
    /**
     * The default and focused search-bar icons are two ids; the focused look is not a state inside
     * one drawable.
     */
    public final static int searchbar_icon_default = R.drawable.searchbar_icon_default;
    public final static int searchbar_icon_focused = R.drawable.searchbar_icon_focused;
    public final static int submitButtonBackground = R.drawable.submitButtonBackground;
    public final static int subscriptionLogo = R.drawable.subscriptionLogo;
    /**
     * The normal and pressed title backgrounds are separate resources, as are the two column
     * toggles below.
     */
    public final static int titleSelectorNormal = R.drawable.titleSelectorNormal;
    public final static int titleSelectorPressed = R.drawable.titleSelectorPressed;
    public final static int toggleFewColumns = R.drawable.toggleFewColumns;
    public final static int toggleManyColumns = R.drawable.toggleManyColumns;
    public final static int transitIcon = R.drawable.transitIcon;
    public final static int trialLogo = R.drawable.trialLogo;
    /**
     * The tutorial images appear in alphabetical order, not page order: One, Three, Two, then the
     * TwoListHub variant.
     */
    public final static int tutorialPageOneImage = R.drawable.tutorialPageOneImage;
    public final static int tutorialPageThreeImage = R.drawable.tutorialPageThreeImage;
    public final static int tutorialPageTwoImage = R.drawable.tutorialPageTwoImage;
    public final static int tutorialPageTwoListHubImage = R.drawable.tutorialPageTwoListHubImage;
    public final static int walkIcon = R.drawable.walkIcon;
}
