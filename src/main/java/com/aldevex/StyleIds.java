package com.aldevex;

/**
 * Constants referencing menus.
 */
public final class StyleIds {

    /**
     * This is an R.menu id to pass to a menu inflater.
     */
    public final static int pdf_viewer = R.menu.pdf_viewer;
}
