/*
 * Holds four literal constants that rise by one from 2131558400 to 2131558403, then two fields
 * copied from R.string and R.menu.
 */
package com.aldevex;

public final class ResourceIdsSetOne
{
    public static final int edit_listing_photos = 2131558400;
    public static final int resourceSecond = 2131558401;
    public static final int resourceThird = 2131558402;
    public static final int resourceFourth = 2131558403;

    public final static int controller_pdf_viewer_bottom = R.string.controller_pdf_viewer_bottom;
    public final static int savedSearchMenu = R.menu.savedSearchMenu;
}
