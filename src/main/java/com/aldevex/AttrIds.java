/*
 * Integer attribute identifiers kept as fixed numeric constants.
 */
package com.aldevex;

/**
 * Constants referencing attributes.
 */
public final class AttrIds {

    public final static int chat_close_enter = 2130771980;
    public final static int chat_close_exit = 2130771981;
}
