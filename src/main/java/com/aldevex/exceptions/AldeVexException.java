/*
 * Checked exception that carries a message and an optional title; getTitle returns "Error" when no
 * title was given or the title is empty.
 */
package com.aldevex.exceptions;

import android.text.TextUtils;

public class AldeVexException extends Exception{

    private static final long serialVersionUID = -7156279983634923229L;
    /**
     * Null when built with the one-argument constructor.
     */
    private String mTitle;

    public AldeVexException(String message) {
        super(message);
    }

    public AldeVexException(String title, String message) {
        super(message);
        mTitle = title;
    }

    public String getTitle() {
        return TextUtils.isEmpty(mTitle) ? "Error" : mTitle;
    }
}
