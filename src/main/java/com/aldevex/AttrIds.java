package com.aldevex;

/**
 * Constants referencing attributes.
 */
public final class AttrIds {

    public final static int primaryAttrId = 2130771980;
    public final static int secondaryAttrId = 2130771981;
}
