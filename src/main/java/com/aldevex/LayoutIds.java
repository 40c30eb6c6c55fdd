package com.aldevex;

/**
 * Constants referencing layout ids.
 */
public final class LayoutIds {

    public final static int firstLayoutId = 2130903040;
    public final static int secondLayoutId = 2130903041;
}
