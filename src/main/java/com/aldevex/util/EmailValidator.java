package com.aldevex.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Checks e-mail addresses and opens the user's e-mail app.
 */
public final class EmailValidator {

    private EmailValidator() {
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /**
     * Opens a new e-mail to the address (a plain address or a mailto: URI).
     */
    public static void sendEmail(Context context, String email) {
        sendEmailWithTitle(context, null, email, null);
    }

    /**
     * Opens a new e-mail to the address with the subject, through a chooser under the title when one is given.
     */
    public static void sendEmailWithTitle(Context context, String title, String email, String subject) {
        // Does nothing without a context or an address.
        if (context == null || TextUtils.isEmpty(email)) {
            return;
        }
        // A "mailto:" prefix is stripped so it is not doubled in the URI below.
        String address = email.startsWith("mailto:") ? email.substring("mailto:".length()) : email;
        // SENDTO with a mailto: URI limits the choice to e-mail apps. The address is encoded so
        // characters like "+" survive.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode(address)));
        // Also passed as an extra for apps that read the extra instead of the URI.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        if (!TextUtils.isEmpty(subject)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        // Without a title the intent starts directly, with no chooser.
        start(context, title != null ? Intent.createChooser(intent, title) : intent);
    }

    /**
     * Opens a new e-mail with the file attached.
     */
    public static void shareFile(Context context, File file) {
        if (context == null || file == null) {
            return;
        }
        // The authority must equal the FileProvider authority declared for the app, or
        // getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        // This MIME type steers the chooser toward e-mail apps.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the receiving app read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(context, Intent.createChooser(intent, null));
    }

    private static void start(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No app can handle the intent: a toast is shown instead of a crash.
            Toast.makeText(context, "No e-mail app was found.", Toast.LENGTH_LONG).show();
        }
    }
}
