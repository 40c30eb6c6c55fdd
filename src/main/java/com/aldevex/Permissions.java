/*
 * Holds four theme style ids, one for activities and three for dialogs and alert builders, each
 * copied from the R.style entry of the same name.
 */
package com.aldevex;

/**
 * Constants referencing dialog and activity themes.
 */
public final class Permissions {

    public final static int activityTheme = R.style.activityTheme;
    public final static int alertBuilderTheme = R.style.alertBuilderTheme;
    public final static int alertDialogTheme = R.style.alertDialogTheme;
    public final static int dialogTheme = R.style.dialogTheme;
}
