/*
 * Holds one drawable id, copied from the R.drawable entry of the same name.
 */
package com.aldevex;

/**
 * Constants referencing drawables.
 */
public final class Drawables {

    public final static int noImagePlaceholder = R.drawable.noImagePlaceholder;
}
