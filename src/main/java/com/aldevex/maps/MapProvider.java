/*
 * Chooses and starts the map screen. The activity class comes from the brand configuration and is
 * loaded by name under the activities package; createMapIntent also attaches the current filter
 * criteria or a default set. selectMapProvider checks OpenGL ES 2, the Play Store and Google Play
 * services, may show an install or update dialog, and returns GOOGLE_MAPS_V2 in every case;
 * createMapFragment turns that type into a GoogleV2MapFragment.
 */
package com.aldevex.maps;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.google.android.gms.common.GoogleApiAvailability;
import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.StringIds;
import com.aldevex.config.BrandConfig;
import com.aldevex.fragments.MraMapFragment;
import com.aldevex.maps.googlev2.GoogleV2MapFragment;
import com.aldevex.search.SortField;

public class MapProvider {
    public static enum MapProviderType {
        GOOGLE_MAPS_V2
    }

    /**
     * The mraMapName key, when present, takes priority over the MLS switching flag, which picks
     * between the two built-in activity names.
     */
    public static Class getMapActivityClass() throws ClassNotFoundException {
        BrandConfig brandConfig = BrandConfig.getInstance();
        String mapName;
        if (brandConfig.hasKey("mraMapName")) {
            mapName = BrandConfig.getInstance().getString("mraMapName");
        } else {
            mapName = brandConfig.getBoolean("mraMlsSwitchingEnabled") ? "MapMlsSwitchingActivity" : "MapActivity";
        }
        // For example, a flag set to true loads "activities.MapMlsSwitchingActivity"; a name with
        // no matching class ends in ClassNotFoundException.
        return BaseApplication.loadClass(String.format("activities.%s", mapName));
    }

    /**
     * Returns null only when type is not GOOGLE_MAPS_V2, which for this one-value enum means a
     * null type.
     */
    public static MraMapFragment createMapFragment(MapProviderType type) {
        MraMapFragment result = null;
        if (type == MapProviderType.GOOGLE_MAPS_V2) {
            result = new GoogleV2MapFragment();
        }
        return result;
    }

    /**
     * Any dialog shown here is shown in addition to the return value, so callers get
     * GOOGLE_MAPS_V2 even when the user is asked to install or update and then cancels through
     * onCancelListener.
     */
    public static MapProviderType selectMapProvider(Context context, DialogInterface.OnCancelListener onCancelListener) {
        GoogleApiAvailability c2 = GoogleApiAvailability.getInstance();
        int resultCode = resolveProviderVersion(context, c2);
        MapProviderType providerType;
        // Codes 0 and 2 go ahead without a dialog, 1 and 3 offer to install Maps, and every other
        // code, including the 9 forced by resolveProviderVersion, offers an update.
        switch (resultCode) {
            case 2:
            case 0:
                providerType = MapProviderType.GOOGLE_MAPS_V2;
                break;
            case 3:
                showInstallMapsDialog(context, onCancelListener);
                providerType = MapProviderType.GOOGLE_MAPS_V2;
                break;
            case 1:
                showInstallMapsDialog(context, onCancelListener);
                providerType = MapProviderType.GOOGLE_MAPS_V2;
                break;
            default:
                showMapsUpdateDialog(context, onCancelListener);
                providerType = MapProviderType.GOOGLE_MAPS_V2;
                break;
        }

        return providerType;
    }

    /**
     * Create an Intent that will launch the appropriate map activity
     */
    public static Intent createMapIntent(Context context) throws ClassNotFoundException {
        BrandConfig brandConfig = BrandConfig.getInstance();
        // Use the configured map activity name, otherwise pick one by the MLS switching flag
        String mapName;
        if (brandConfig.hasKey("mraMapName")) {
            mapName = BrandConfig.getInstance().getString("mraMapName");
        } else {
            mapName = brandConfig.getBoolean("mraMlsSwitchingEnabled") ? "MapMlsSwitchingActivity" : "MapActivity";
        }
        BaseApplication app = BaseApplication.getApp();
        Intent intent = new Intent(context, BaseApplication.loadClass(String.format("activities.%s", mapName)));
        FilterCriteria filterCriteria = app.getFilterCriteria();
        // With no filter saved in the application, a default filter is built: defaults reset,
        // sorted by price from highest down, and an empty search category.
        if (filterCriteria == null) {
            filterCriteria = new FilterCriteria();
            filterCriteria.resetToDefaults();
            filterCriteria.addSortField("Price", SortField.SortOrder.DESCENDING);
            filterCriteria.setSearchCategory("");
        }
        // The filter is attached under this fixed key, so it has to be an object that
        // Intent.putExtra accepts, which the map activity reads back.
        intent.putExtra("com.aldevex.FILTER_CRITERIA", filterCriteria);
        // FLAG_ACTIVITY_CLEAR_TOP makes an existing instance of the map activity in the task come
        // forward with the activities above it closed, not open a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    // 9 is reported when OpenGL ES 2 or the Play Store is missing
    private static int resolveProviderVersion(Context context, GoogleApiAvailability c2) {
        // The device checks come first, so Google Play services is queried only when both of them
        // pass.
        return !supportsOpenGlEs2(context) || !isPlayStoreInstalled(context) ? 9 : c2.isGooglePlayServicesAvailable(context);
    }

    private static boolean supportsOpenGlEs2(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configInfo = activityManager.getDeviceConfigurationInfo();
        // reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 means OpenGL ES
        // 2.0 or higher.
        return configInfo.reqGlEsVersion >= 0x20000;
    }

    private static boolean isPlayStoreInstalled(Context context) {
        boolean installed = true;
        try {
            // Only the package lookup is used; NameNotFoundException means the Play Store package
            // is absent.
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * The single button opens the store page for Google Maps; cancelling calls onCancelListener,
     * which may be null.
     */
    private static void showInstallMapsDialog(final Context context, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(StringIds.maps_install_title);
        builder.setMessage(StringIds.maps_install_message);
        builder.setPositiveButton(StringIds.maps_install_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps"));
                context.startActivity(intent);
            }
        });
        builder.setOnCancelListener(onCancelListener);
        builder.show();
    }

    /**
     * The button labels are crossed: the positive button uses the cancel text and calls
     * onCancelListener directly, while the negative button uses the install text and opens the
     * store.
     */
    private static void showMapsUpdateDialog(final Context context, final DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(StringIds.maps_update_title);
        builder.setMessage(StringIds.maps_update_message);
        builder.setPositiveButton(StringIds.maps_update_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onCancelListener.onCancel(dialog);
            }
        });
        builder.setNegativeButton(StringIds.maps_update_install, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Same store link as in the install dialog; here a device with no app to open it
                // leaves the dialog without error.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps"));
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No app is available to open the store link
                }
            }
        });
        builder.setOnCancelListener(onCancelListener);
        builder.show();
    }
}
