/*
 * Builds and shows a cancelable dialog that asks the user to rate the app, with two buttons that
 * record the answer in the application's shared preferences. "Later" stores askInMoreDays. "Rate
 * now" stores dontShowAgain, opens the store listing for this package and logs an analytics event.
 * Closing the dialog with back or an outside touch records nothing.
 */
package com.aldevex.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import com.aldevex.BaseApplication;
import com.aldevex.StringIds;
import com.aldevex.analytics.HsAnalytics;

@SuppressWarnings("StringConcatenationMissingWhitespace")
public class AppRatingDialog
    {
    public static void showRateDialog(final Context context)
        {
        final AlertDialog dialog;

        dialog = new AlertDialog.Builder(context).create();
        dialog.setTitle(context.getString(StringIds.rateDialogTitle));
        dialog.setMessage(context.getString(StringIds.rateDialogMessage));
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(StringIds.rateLaterButton), new DialogInterface.OnClickListener()
            {
            @Override
            public void onClick(DialogInterface dialog, int which)
                {
                final SharedPreferences.Editor edit = BaseApplication.getSharedPreferences().edit();

                // apply writes the flag in the background, so the click handler does not block on
                // disk.
                edit.putBoolean("askInMoreDays", true);
                edit.apply();
                }
            });
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(StringIds.rateNowButton), new DialogInterface.OnClickListener()
            {
            @Override
            public void onClick(DialogInterface dialog, int which)
                {
                SharedPreferences.Editor edit = BaseApplication.getSharedPreferences().edit();

                // The flag is stored before the store launch, so the choice is kept even when no
                // app can open the link.
                edit.putBoolean("dontShowAgain", true);
                edit.apply();

                try
                    {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                    }
                catch (Exception e)
                    {
                    Toast.makeText(context, "Please install Android Market on your device", Toast.LENGTH_SHORT).show();
                    }

                // Runs whether or not the store opened.
                HsAnalytics.trackEvent("menu", "rate our app");
                }
            });
        dialog.show();
        }
    }
