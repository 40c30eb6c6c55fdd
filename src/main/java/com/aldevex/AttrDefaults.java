/*
 * Holds theme attribute ids, each copied from the R.attr entry of the same name. The style
 * attributes let a theme point a view at a default style, and the state attributes can be placed
 * in a drawable state set. Renaming or deleting one of these attributes stops this class from
 * compiling until the matching field is changed as well.
 */
package com.aldevex;

/**
 * Constants referencing theme attributes and drawable states.
 */
public final class AttrDefaults {

    public final static int checkboxUncheckedColor = R.attr.checkboxUncheckedColor;
    public final static int contactChipStyle = R.attr.contactChipStyle;
    public final static int contactMenuViewStyle = R.attr.contactMenuViewStyle;
    public final static int headerViewStyle = R.attr.headerViewStyle;
    public final static int mlsChangedViewStyle = R.attr.mlsChangedViewStyle;
    public final static int navigationBarStyle = R.attr.navigationBarStyle;
    public final static int progressButtonStyle = R.attr.progressButtonStyle;
    public final static int progressTextViewStyle = R.attr.progressTextViewStyle;
    public final static int state_favorite = R.attr.state_favorite;
    public final static int stateMixed = R.attr.stateMixed;
    public final static int stateOff = R.attr.stateOff;
    public final static int stateOn = R.attr.stateOn;
    public final static int statusBarStyle = R.attr.statusBarStyle;
}
