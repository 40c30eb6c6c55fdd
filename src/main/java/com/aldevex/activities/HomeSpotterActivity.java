/*
 * Shows HomeSpotterFragment full screen when the device has a back camera, and passes navigation
 * choices back to whatever started it. onCreate checks for the camera, then either adds the
 * fragment or, after recreation, finds it by tag. It also pads the navigation menu below the
 * status bar once. Later callbacks forward to the fragment: orientation changes become a display
 * rotation, permission results push a location or pause the preview, and VOW account events apply
 * filter criteria. Menu choices from a MenuButtonEvent or from a request-code-7 result are
 * returned as a "navigationMenuButton" extra with RESULT_OK, and the activity finishes.
 */
package com.aldevex.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentTransaction;

import com.aldevex.FilterCriteria;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.events.MenuButtonEvent;
import com.aldevex.events.VowAccountEvent;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.fragments.FragmentTransactions;
import com.aldevex.fragments.HomeSpotterFragment;
import com.aldevex.homespotter.HomeSpotterPreview;
import com.aldevex.util.LocationProvider;
import com.aldevex.views.NavigationMenuView;

/**
 * Hosts the HomeSpotter fragment when the device has a rear-facing camera.
 */

public class HomeSpotterActivity extends BaseActivity implements HomeSpotterFragment.HomeSpotterFragmentListener{

    /**
     * Stays null when there is no rear camera; every use checks for null first.
     */
    private HomeSpotterFragment spotterFragment;

    /**
     * Set in onCreate and read in onStart to decide whether to show the camera error.
     */
    private boolean hasRearCamera;

    @Override
    public void onFragmentError() {
        // Any error the fragment reports closes the whole screen.
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // A menu button returned by an activity started with request code 7 is passed up
                // unchanged, so the caller of this activity performs the navigation.
                case 7:
                    if (data != null) {
                        NavigationMenuView.MenuButton button = (NavigationMenuView.MenuButton)data.getSerializableExtra("navigationMenuButton");
                        if (button != null) {
                            Intent intent = new Intent();
                            intent.putExtra("navigationMenuButton", button);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the fragment's overlay is not ready; with no fragment it behaves
        // normally.
        if (spotterFragment == null || spotterFragment.isOverlayReady()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Display rotation passed to the fragment: 0 in landscape, 90 in portrait
        int angle;
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                angle = 0;
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                angle = 90;
                break;
            default:
                // Undefined or other orientation values leave the fragment untouched.
                return;
        }

        if (spotterFragment != null) {
            spotterFragment.refreshMenu();
            spotterFragment.setDisplayRotation(angle);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hasRearCamera = HomeSpotterPreview.hasBackCamera();
        if (hasRearCamera) {
            // After recreation the fragment manager restores the fragment itself, so adding a new
            // one would stack a second copy; only the reference is recovered by tag.
            if (savedInstanceState == null) {
                spotterFragment = new HomeSpotterFragment();
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(android.R.id.content, spotterFragment, HomeSpotterFragment.TAG);
                ft.commit();
            } else {
                spotterFragment = (HomeSpotterFragment) FragmentTransactions.findFragmentByTag(
                    getSupportFragmentManager(), HomeSpotterFragment.TAG);
            }
            // The screen is tracked only when the feature can actually run.
            HsAnalytics.trackScreen(this, "augmented reality");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), new OnApplyWindowInsetsListener() {

            @Override
                public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {

                    // The top system-window inset is the status bar height; because the listener
                    // removes itself below, the menu padding is applied only on the first inset
                    // pass.
                    int statusBarHeight = insets.getSystemWindowInsetTop();
                    NavigationMenuView menuView = (NavigationMenuView)findViewById(ViewIds.navigationMenu);
                    if (menuView != null) {
                        menuView.setTopPadding(statusBarHeight);
                    }

                    // Clean up the listener
                    ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), null);
                    return insets;
                }
            });
        }
    }

    public void onEvent(VowAccountEvent event) {
        FilterCriteria criteria = event.getCriteria();
        int mode = event.getMode();
        // Mode 0 applies the event's criteria to the fragment, mode 1 shows an account error, and
        // any other mode is ignored.
        switch (mode) {
            case 0:
                if (criteria != null && spotterFragment != null) {
                    spotterFragment.setFilterCriteria(criteria);
                }
                break;
            case 1:
                showDialog(getString(StringIds.vowAccountErrorTitle), getString(StringIds.vowAccountErrorMessage), false);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // One granted entry is enough to count as granted; an empty grantResults array counts as
        // denied.
        boolean permGranted = false;
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                permGranted = true;
                break;
            }
        }
        switch (requestCode) {
            // With permission, the current location is pushed into the fragment as a
            // LocationEvent; without it the screen closes. The break and return keep this case
            // from falling into case 4.
            case 0:
                if (permGranted) {
                    try {
                        if (spotterFragment != null) {
                            Location loc = new LocationProvider(this).getCurrentLocation();
                            if (loc != null) {
                                spotterFragment.onEvent(new LocationProvider.LocationEvent(loc));
                            }
                        }
                    } catch (PermissionDeniedException e) {
                        // Do nothing
                    }
                    break;
                }
                else {
                    finish();
                    return;
                }
            // For request code 4, a grant pauses the fragment's camera preview.
            case 4:
                if (permGranted) {
                    if (spotterFragment != null) {
                        spotterFragment.pausePreview();
                    }
                }
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so the error reappears each time the activity comes back to the
        // foreground.
        if (!hasRearCamera) {
            String title = "Camera Error";
            String message = "We were unable to detect a rear-facing camera on your device. Unfortunately, the "
                + getString(StringIds.homeSpotterName)
                + " feature requires a rear-facing camera.";
            showDialog(title, message, true);
        }
    }

    public void onEvent(MenuButtonEvent event) {
        // Choosing HomeSpotter itself does nothing because it is already showing; any other button
        // is returned to the caller.
        if (event.getButton() != NavigationMenuView.MenuButton.HomeSpotter) {

            Intent intent = new Intent();
            intent.putExtra("navigationMenuButton", event.getButton());
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
