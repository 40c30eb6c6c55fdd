/*
 * Clickable text span that passes the string given at construction to its listener when tapped; a
 * span created with a null listener ignores clicks.
 */
package com.aldevex.widgets;

import android.text.style.ClickableSpan;
import android.view.View;

public class LinkSpan extends ClickableSpan {

    private String text;
    private OnLinkClickListener listener;

    public interface OnLinkClickListener {
        void onLinkClicked(String text);
    }

    public LinkSpan(String text, OnLinkClickListener listener) {
        this.text = text;
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        if (listener != null)
            listener.onLinkClicked(text);
    }
}
