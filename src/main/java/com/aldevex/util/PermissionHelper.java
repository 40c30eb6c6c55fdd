/*
 * Checks and requests Android runtime permissions, remembering in shared preferences which ones
 * have already been requested. requirePermissions throws a PermissionDeniedException naming every
 * permission not granted. The Activity and Fragment overloads of requestPermissionsWithRationale
 * first decide, from that remembered set and the system's rationale flag, whether to show an
 * explanatory dialog. They then record each permission as asked and make the system request,
 * either directly or once the dialog closes.
 */
package com.aldevex.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.aldevex.BaseApplication;
import com.aldevex.StringIds;
import com.aldevex.exceptions.PermissionDeniedException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class PermissionHelper {

    /**
     * All permissions are checked before throwing, so the exception lists every missing one, not
     * just the first.
     */
    public static void requirePermissions(String... permissions) throws PermissionDeniedException {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(BaseApplication.getApp(), permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }

        if (missing.size() > 0) {
            throw new PermissionDeniedException(missing.toArray(new String[missing.size()]));
        }
    }

    /**
     * A missing stored set is treated as empty, so a permission never requested returns false.
     */
    public static boolean hasAskedPermission(String permission) {
        Set<String> permissionsAsked = BaseApplication.getSharedPreferences().getStringSet("permissionsAsked", null);
        if (permissionsAsked == null)
            permissionsAsked = new HashSet<>();

        return permissionsAsked.contains(permission);
    }

    /**
     * A rationale dialog appears when any permission has never been asked, or the system
     * recommends a rationale, and the rationale text is non-empty.
     */
    public static void requestPermissionsWithRationale(final Activity activity, String rationale, final int requestCode, final String... permissions) {
        boolean shouldAskAgain = false;
        for (String permission : permissions) {
            // The asked check must run before markPermissionAsked in the same pass; otherwise it
            // would always see the permission as asked.
            if (!hasAskedPermission(permission) || ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                shouldAskAgain = true;
            }
            // apply updates the in-memory preferences at once, so a later check in the same
            // session already sees the permission as asked.
            markPermissionAsked(permission);
        }

        if (shouldAskAgain && !TextUtils.isEmpty(rationale)) {
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle("Improve Your Experience")
                    .setMessage(rationale)
                    .setPositiveButton(StringIds.permissionRationaleConfirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(activity, permissions, requestCode);
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            ActivityCompat.requestPermissions(activity, permissions, requestCode);
                        }
                    }).create();

            dialog.show();
        } else {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    /**
     * Same flow as the Activity overload, but the dialog is built on the fragment's activity and
     * the request goes through the fragment, so results arrive at the fragment.
     */
    public static void requestPermissionsWithRationale(final Fragment fragment, String rationale, final int requestCode, final String... permissions) {
        boolean shouldAskAgain = false;
        for (String permission : permissions) {
            if (!hasAskedPermission(permission) || fragment.shouldShowRequestPermissionRationale(permission)) {
                shouldAskAgain = true;
            }
            markPermissionAsked(permission);
        }

        if (shouldAskAgain && !TextUtils.isEmpty(rationale)) {
            AlertDialog dialog = new AlertDialog.Builder(fragment.getActivity())
                    .setTitle("Improve Your Experience")
                    .setMessage(rationale)
                    .setPositiveButton(StringIds.permissionRationaleConfirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            fragment.requestPermissions(permissions, requestCode);
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            fragment.requestPermissions(permissions, requestCode);
                        }
                    }).create();

            dialog.show();
        } else {
            fragment.requestPermissions(permissions, requestCode);
        }
    }

    /**
     * Read-copy-add-write of the asked set; adding a permission that is already present leaves the
     * set unchanged.
     */
    private static void markPermissionAsked(String permission) {
        SharedPreferences prefs = BaseApplication.getSharedPreferences();
        Set<String> savedPermissions = prefs.getStringSet("permissionsAsked", null);
        // copy, since the set handed out by SharedPreferences must not be modified
        Set<String> permissionsAsked = savedPermissions == null ? new HashSet<String>() : new HashSet<>(savedPermissions);
        permissionsAsked.add(permission);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("permissionsAsked", permissionsAsked);
        editor.apply();
    }
}
