/*
 * Phone and SMS helpers. Each action first checks the device's telephony type and shows a dialog
 * instead of acting when the device has no phone. Numbers are reduced to digits by
 * normalizePhoneNumber before being placed in tel: or sms: intents. showContactDialog offers a
 * call or a text and reports the choice to an optional PhoneActionListener. Separate helpers
 * format numbers for display and validate them.
 */
package com.aldevex.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.StringIds;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneUtils {

    /**
     * Returns false, after showing the explanatory dialog, when the device reports no phone type;
     * true means the caller may proceed.
     */
    static boolean showNoPhoneDialog(Context context, boolean dialing) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(StringIds.noPhoneTitle)
                    .setMessage(dialing ? StringIds.noPhoneCallMessage : StringIds.noPhoneSmsMessage)
                    .setNeutralButton(StringIds.noPhoneDismiss, null);
            builder.show();
            return false;
        }
        return true;
    }


    /**
     * Same telephony check as showNoPhoneDialog, but with no UI.
     */
    public static boolean hasPhone() {
        TelephonyManager manager = (TelephonyManager) BaseApplication.getSystemServiceByName(Context.TELEPHONY_SERVICE);
        return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    public static void dialNumber(Context context, String dialNumber) {
        if (context == null || dialNumber == null)
            return;

        if (!showNoPhoneDialog(context, true))
            return;

        String number = normalizePhoneNumber(dialNumber);

        // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
        Intent dialer = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
        context.startActivity(dialer);
    }

    /**
     * Example: "+1 (555) 123-4567" becomes the digits "15551234567", the leading digit is dropped
     * and the result is "(555) 123-4567". Inputs that end up with a length other than 10 come back
     * as bare digits, and null or empty is returned unchanged.
     */
    public static String formatPhoneNumber(String number) {
        if (!TextUtils.isEmpty(number)) {
            // Clear out all non digits
            number = number.replaceAll("\\D+", "");

            // If we are over 10 assume the leading country prefix +1
            if (number.length() > 10) {
                number = number.substring(1);
            }

            // We have 10 digits remaining format it properly
            if (number.length() == 10) {
                String areaCode = number.substring(0, 3);
                String prefix = number.substring(3, 6);
                String lineNumber = number.substring(6, 10);
                number = "(" + areaCode + ") " + prefix + "-" + lineNumber;
            }
        }

        return number;
    }

    /**
     * A leading 1 requires exactly 11 digits, otherwise exactly 10. With checkTollFree,
     * "1-800-555-0100" reduces to 18005550100, matches the toll-free prefixes and is rejected.
     */
    public static boolean isValidPhoneNumber(String phoneNumber, boolean checkTollFree) {
        if (phoneNumber == null)
            return false;

        String justNumbers = phoneNumber.replaceAll("\\D+", "");

        // Make sure there is actually something here...
        if (TextUtils.isEmpty(justNumbers))
            return false;

        if (justNumbers.startsWith("1") && justNumbers.length() != 11)
            return false;
        else if (!justNumbers.startsWith("1") && justNumbers.length() != 10)
            return false;
        else if (checkTollFree && justNumbers.matches("1?(800|888|877|866|855|844).*"))
            return false;
        else
            return true;
    }

    /**
     * Requires an exact match on the phone string and a case-insensitive match on the email
     * domain.
     */
    public static boolean isTestAccount(String phoneNumber, String email) {
        return "1234567890".equals(phoneNumber) &&
                email.toLowerCase().contains("@mailinator.com");
    }

    /**
     * Digits only: 5 or 6 digits are returned as is, and 10 digits, or 11 starting with 1, become
     * "+1" followed by the ten digits. Example: "(555) 123-4567" gives "+15551234567". Any other
     * length returns the input unchanged, formatting included.
     */
    public static String normalizePhoneNumber(String dialNumber) {
        String originalDialNumber = dialNumber;
        String n = dialNumber.replaceAll("[^0-9]", "");

        String nanpAreaCode = null, nanpOfficeCode = null, nanpStationCode = null;
        String pdCode = null, pdNumber = null;
        Pattern p = Pattern
                .compile("^(([0-9]{5,6})|1?([0-9]{3})([0-9]{3})([0-9]{4}))$");
        Matcher m = p.matcher(n);
        // The pattern is anchored at both ends, so find only succeeds on a full match, and exactly
        // one alternative's groups are set.
        if (m.find()) {
            // NPA-NXX numbers
            pdCode = m.group(2);
            nanpAreaCode = m.group(3);
            nanpOfficeCode = m.group(4);
            nanpStationCode = m.group(5);
        }

        if (pdCode != null) {
            pdNumber = pdCode;
        } else if (nanpAreaCode != null && nanpOfficeCode != null
                && nanpStationCode != null) {
            pdNumber = "+1" + nanpAreaCode + nanpOfficeCode + nanpStationCode;
        }

        if (pdNumber != null)
            dialNumber = pdNumber;
        else
            dialNumber = originalDialNumber;

        return dialNumber;
    }

    public static void showContactDialog(Context context, String dialNumber, final PhoneActionListener listener) {
        String prompt = context.getString(StringIds.contactDialogTitle);
        showContactDialog(context, prompt, dialNumber, listener);
    }

    /**
     * Calling dials and texting sends an SMS; the listener is told afterwards, with the number as
     * passed in rather than normalized. Dismissing the dialog does nothing.
     */
    public static void showContactDialog(final Context context, final String prompt, final String dialNumber, final PhoneActionListener listener) {
        if (context == null || dialNumber == null) return;
        String message = context.getResources().getString(StringIds.contactDialogMessage);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (prompt != null)
            builder.setTitle(prompt);
        builder.setMessage(message).setPositiveButton(StringIds.contactDialogCall, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialNumber(context, dialNumber);
                if (listener != null)
                    listener.onDial(dialNumber);
            }
        }).setNegativeButton(StringIds.contactDialogSms, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendSms(context, dialNumber);
                if (listener != null)
                    listener.onSms(dialNumber);
            }
        });
        builder.show();
    }

    public static void sendSms(Context context, String dialNumber) {
        if (context == null || dialNumber == null) return;

        if (!showNoPhoneDialog(context, false))
            return;

        // When no app can handle the sms: intent, the exception is printed and nothing else
        // happens.
        try {
            String number = normalizePhoneNumber(dialNumber);
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", number, null)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Callbacks run after the matching intent has been started.
     */
    public interface PhoneActionListener {
        void onDial(String number);
        void onSms(String number);
    }
}
