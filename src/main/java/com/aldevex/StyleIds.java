package com.aldevex;

/**
 * Constants referencing menus.
 */
public final class StyleIds {

    public final static int resourceThird = R.menu.pdf_viewer;
}
