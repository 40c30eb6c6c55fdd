package com.aldevex;

/**
 * Constants referencing colours.
 */
public final class ColorIds {

    /**
     * This is an R.color resource id, not a colour value, so it has to be resolved against a
     * Context before drawing.
     */
    public final static int legendText = R.color.legendText;
}
