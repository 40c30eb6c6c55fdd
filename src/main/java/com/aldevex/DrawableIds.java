package com.aldevex;

/**
 * Constants referencing drawables.
 */
public final class DrawableIds {

    public final static int firstDrawableId = 2130837507;
    public final static int secondDrawableId = 2130837508;
    public final static int thirdDrawableId = 2130837509;
    public final static int fourthDrawableId = 2130837510;
}
