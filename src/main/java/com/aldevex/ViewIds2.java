package com.aldevex;

/**
 * Constants referencing views.
 */
public final class ViewIds2 {

    public final static int mainViewId = 2131361800;
}
