/*
 * Holds the ids of three property-list layouts, each copied from the R.layout entry of the same
 * name.
 */
package com.aldevex;

/**
 * Constants referencing layouts.
 */
public final class Layouts {

    public final static int propertyListMlsFooter = R.layout.propertyListMlsFooter;
    public final static int propertyListRow = R.layout.propertyListRow;
    public final static int propertyListRowSmall = R.layout.propertyListRowSmall;
}
