/*
 * Holds integer identifiers for drawable and animation resources. One group is hard-coded numbers;
 * the other is copied from the generated R class, so those values follow the resources at build
 * time. Callers read these fields instead of R directly.
 */
package com.aldevex;

/**
 * Constants referencing drawables.
 */
public final class DrawableIds {

    /**
     * These four are literal numbers, so they do not change if the generated resource table is
     * renumbered, unlike the R-backed fields below.
     */
    public final static int firstDrawableId = 2130837507;
    public final static int secondDrawableId = 2130837508;
    public final static int thirdDrawableId = 2130837509;
    public final static int fourthDrawableId = 2130837510;

    public final static int asapIcon = R.drawable.asapIcon;
    /**
     * Despite the class's purpose, this field and exitAnimation read from R.anim, not R.drawable.
     */
    public final static int enterAnimation = R.anim.enterAnimation;
    public final static int exitAnimation = R.anim.exitAnimation;
    public final static int image_loading = R.drawable.image_loading;
    public final static int lockIcon = R.drawable.lockIcon;
    public final static int openHouseActiveIcon = R.drawable.openHouseActiveIcon;
    public final static int openHouseInactiveIcon = R.drawable.openHouseInactiveIcon;
    public final static int outlineButtonBackground = R.drawable.outlineButtonBackground;
    public final static int selectedButtonBackground = R.drawable.selectedButtonBackground;
}
