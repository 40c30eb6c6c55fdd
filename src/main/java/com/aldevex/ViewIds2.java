package com.aldevex;

/**
 * Constants referencing views.
 */
public final class ViewIds2 {

    /**
     * Literal value, not read from R, so it won't track regenerated resource ids.
     */
    public final static int photo_grid_columns = 2131361800;
}
