/*
 * A message event that holds either a string resource with an optional icon or literal title and
 * subtitle text, plus a dismissible flag. -1 marks a resource id that is not set. hasContent takes
 * either form into account.
 */
package com.aldevex.events;

import android.text.TextUtils;

public class TextEvent {
    private boolean dismissible;
    /**
     * -1 means no icon; only the three-argument resource constructor sets it.
     */
    private int iconResId = -1;
    private int resId = -1;
    private CharSequence subtitle;
    private CharSequence title;

    public TextEvent(int resId) {
        this(resId, false);
    }

    public TextEvent(CharSequence title, CharSequence subtitle, boolean dismissible) {
        this.title = title;
        this.subtitle = subtitle;
        this.dismissible = dismissible;
    }

    public CharSequence getSubtitle() {
        return this.subtitle;
    }

    public int getIconResId() {
        return this.iconResId;
    }

    public CharSequence getTitle() {
        return this.title;
    }

    public int getResId() {
        return this.resId;
    }

    /**
     * True when the title is non-empty or a resource id is set. For example, new TextEvent("") has
     * no content, while new TextEvent(5) does.
     */
    public boolean hasContent() {
        return !TextUtils.isEmpty(this.title) || this.resId != -1;
    }

    public boolean isDismissible() {
        return this.dismissible;
    }

    public boolean hasResId() {
        return this.resId != -1;
    }

    /**
     * Uses -1 for the icon.
     */
    public TextEvent(int resId, boolean dismissible) {
        this(resId, -1, dismissible);
    }

    public TextEvent(CharSequence title) {
        this(title, false);
    }

    /**
     * Leaves title and subtitle null.
     */
    public TextEvent(int resId, int iconResId, boolean dismissible) {
        this.resId = resId;
        this.iconResId = iconResId;
        this.dismissible = dismissible;
    }

    /**
     * Leaves the subtitle null and resId at -1.
     */
    public TextEvent(CharSequence text, boolean dismissible) {
        this(text, null, dismissible);
    }
}
