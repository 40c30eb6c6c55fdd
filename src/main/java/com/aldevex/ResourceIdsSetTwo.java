/*
 * Holds four literal constants, skipping 2131623937 after resourceFirst, then two fields copied
 * from R.plurals. Its resourceSecond holds a different value from the same-named fields in the
 * other ResourceIdsSet classes.
 */
package com.aldevex;

public final class ResourceIdsSetTwo
{
    public static final int resourceFirst = 2131623936;
    public static final int resourceSecond = 2131623938;
    public static final int resourceThird = 2131623939;
    public static final int resourceFourth = 2131623940;

    public final static int new_messages = R.plurals.new_messages;
    public final static int toast_conversations_deleted = R.plurals.toast_conversations_deleted;
}
