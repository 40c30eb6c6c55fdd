package com.aldevex.util;

import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

/**
 * Makes web addresses, e-mail addresses and phone numbers in a text view clickable.
 */
public final class TextViewUtils {

    private TextViewUtils() {
    }

    /**
     * @param mask the Linkify mask (Linkify.WEB_URLS | EMAIL_ADDRESSES | PHONE_NUMBERS ...)
     * @param text the text to show, or null to keep the view's text
     */
    public static void addLinks(TextView textView, int mask, String text) {
        if (textView == null) {
            return;
        }
        if (text != null) {
            // The text is set before Linkify, which adds its spans to the text the view holds.
            // Setting the text afterwards would drop the links.
            textView.setText(text);
        }
        Linkify.addLinks(textView, mask);
        // Makes taps on the link spans open them instead of only drawing them.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
