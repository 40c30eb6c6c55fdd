/*
 * Adds a banner ad to the map screen, targeted with the device location and the visible map
 * centre, and handles switches of search context. loadBannerAd runs on create, when the map
 * fragment attaches, and after a context switch. It shows an ad only when an ad unit id is
 * configured, the stored role is "listHubMember" and the map has a visible region; otherwise it
 * hides the banner. onRegionChanged refreshes the ad only when the map centre moves far enough
 * from the coordinate stored in the ad's extras. The StringFlagEvent handler stores a role for
 * non-agent users, clears map and list state, and reloads the ad and listings.
 */
package com.aldevex.activities;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.aldevex.BaseApplication;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.branding.AgentUtils;
import com.aldevex.events.EventBusHelper;
import com.aldevex.events.StringFlagEvent;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.fragments.FragmentTransactions;
import com.aldevex.fragments.MraMapFragment;
import com.aldevex.fragments.SearchCriteriaFragment;
import com.aldevex.login.AgentSession;
import com.aldevex.search.Coordinate;
import com.aldevex.search.CoordinateRegion;
import com.aldevex.util.ViewUtils;
import com.aldevex.views.NavigationMenuView;
import com.mopub.common.logging.MoPubLog;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import java.util.HashMap;
import java.util.Map;

public class HsMapActivity extends MapActivity {
    /**
     * Reads back the map centre that buildAdLocalExtras stored; returns null when the view, extras
     * or key is missing or the value is not a Coordinate, and the caller then skips the refresh.
     */
    private Coordinate getCoordinateFromAd(MoPubView adView) {
        if (adView != null) {
            Map<String, Object> extras = adView.getLocalExtras();
            if (extras != null && extras.containsKey("currentMapCoordinates")) {
                Object value = extras.get("currentMapCoordinates");
                if (value instanceof Coordinate) {
                    return (Coordinate)value;
                }
            }
        }
        return null;
    }

    /**
     * Builds a fresh map each time: the device location goes under "currentLocation" when it can
     * be read, and the map centre goes under "currentMapCoordinates". A denied location permission
     * just leaves the location out.
     */
    private Map<String, Object> buildAdLocalExtras() {
        Map<String, Object> adLocalExtras = new HashMap<>();
        if (getLocationHelper() != null) {
            try {
                Location loc = getLocationHelper().getCurrentLocation();
                if (loc != null) {
                    Coordinate coord = new Coordinate(loc.getLatitude(), loc.getLongitude());
                    adLocalExtras.put("currentLocation", coord);
                }
            } catch (PermissionDeniedException e) {
                // Do nothing
            }
        }
        if (getMapFragment() != null) {
            CoordinateRegion region = getMapFragment().getVisibleRegion();
            Coordinate coord = new Coordinate(region.getCenterLatitude(), region.getCenterLongitude());
            adLocalExtras.put("currentMapCoordinates", coord);
        }
        return adLocalExtras;
    }

    private void loadBannerAd() {
        SharedPreferences prefs = BaseApplication.getSharedPreferences();
        // The role defaults to "" when it was never stored, which falls into the hide-banner
        // branch.
        String role = prefs.getString("role", "");
        String adUnitId = getString(StringIds.moPubAdUnitId);
        if (! TextUtils.isEmpty(adUnitId)) {
            MoPubView adView = (MoPubView)findViewById(ViewIds.adView);

            // Ad SDK logging is silenced before any ad setup.
            MoPubLog.setLogLevel(MoPubLog.LogLevel.NONE);

            if (adView != null) {
                // A call made before the map has a visible region hides the banner; the later call
                // from onFragmentAttached retries once a region exists.
                if ("listHubMember".equals(role) && getMapFragment().getVisibleRegion() != null) {
                    adView.setAdUnitId(adUnitId);
                    adView.setLocalExtras(buildAdLocalExtras());
                    adView.setBannerAdListener(new MoPubView.BannerAdListener() {
                        @Override
                        public void onBannerLoaded(MoPubView banner) {
                            // The banner is expanded only from GONE and collapsed only from
                            // VISIBLE, so repeated loads or failures do not re-run the animation.
                            if (banner.getVisibility() == View.GONE) {
                                ViewUtils.expandView(banner);
                            }
                        }

                        @Override
                        public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                            if (banner.getVisibility() == View.VISIBLE) {
                                ViewUtils.collapseView(banner, true);
                            }
                        }

                        @Override
                        public void onBannerClicked(MoPubView banner) {
                        }

                        @Override
                        public void onBannerExpanded(MoPubView banner) {
                        }

                        @Override
                        public void onBannerCollapsed(MoPubView banner) {
                        }
                    });
                    adView.loadAd();

                } else {
                    adView.setVisibility(View.GONE);
                    // Clearing the listener keeps callbacks from an earlier load from expanding
                    // the hidden banner.
                    adView.setBannerAdListener(null);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadBannerAd();

        // When checkAutoLogout returns false, the login screen is opened on top of the map.
        if (! AgentSession.checkAutoLogout()) {
            openLogin();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        MoPubView adView = (MoPubView)findViewById(ViewIds.adView);
        if (adView != null) {
            // The ad view is destroyed with the activity so it stops loading and refreshing.
            adView.destroy();
        }
    }

    @Override
    public void onEventMainThread(StringFlagEvent event) {
        // Only a true flag triggers the refresh; the sticky-event call at the end runs either way.
        if (event.isFlag()) {
            if (getContactMenu() != null) {
                getContactMenu().refresh();
            }

            NavigationMenuView navView = (NavigationMenuView)findViewById(ViewIds.navigationMenu);
            if (navView != null) {
                navView.refreshAgentInfo();
            }

            SearchCriteriaFragment searchCritFrag = (SearchCriteriaFragment)
                FragmentTransactions.findFragmentByTag(getSupportFragmentManager(),
                    SearchCriteriaFragment.TAG);
            if (searchCritFrag != null) {
                searchCritFrag.onSearchContextChanged();
            }

            // Example: event text "search0" stores "listHubMember", and any other text stores
            // "idxMember". apply updates the in-memory preferences at once, so the analytics calls
            // below already read the new role.
            if (!AgentUtils.isAgentRole()) {
                // Store the role matching the active search context
                String role =
                    ("search0".equals(event.getText()))
                        ? "listHubMember"
                        : "idxMember";

                SharedPreferences prefs = BaseApplication.getSharedPreferences();
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putString("role", role);
                prefsEditor.apply();

                HsAnalytics.updateRoleProperty();
                HsAnalytics.updateUserTraits();
            }

            // Markers, polygons and the selection from the previous context are cleared before new
            // results load.
            if (getMapFragment() != null) {
                clearMapMarkers();
                getMapFragment().clearMarkers();
                getMapFragment().clearPolygons();
                getMapFragment().setSelectedMarker(null);
            }

            if (getListFragment() != null) {
                getListFragment().updateAnnotations(null, false);

            }

            updateListingCounts(-1, -1);
            // Reloaded after the role is written, so whether an ad is shown follows the new
            // context.
            loadBannerAd();
            refreshListings();
        }
        EventBusHelper.hasStickyEvent(event);
    }

    @Override
    public void onFragmentAttached(MraMapFragment fragment) {
        super.onFragmentAttached(fragment);
        // The map region may exist only once the fragment is attached, so the ad decision is made
        // again here.
        this.loadBannerAd();
    }

    @Override
    public void onRegionChanged(CoordinateRegion region, float zoom, boolean useLastLocation) {
        MoPubView adView = (MoPubView)findViewById(ViewIds.adView);
        if (adView != null && region != null) {
            Coordinate adCoordinate = getCoordinateFromAd(adView);
            if (adCoordinate != null) {
                Coordinate newCoordinate = new Coordinate(region.getCenterLatitude(), region.getCenterLongitude());
                double distance = adCoordinate.distanceTo(newCoordinate);
                // Example: with a stored ad centre and a new centre 3.1 apart by distanceTo, the
                // extras are updated in place and the ad is force-refreshed; at 1.5 apart the
                // current ad is kept. The superclass handling runs in every case.
                if (distance > 2.0) {
                    Map<String, Object> extras = adView.getLocalExtras();
                    extras.put("currentMapCoordinates", newCoordinate);
                    adView.setLocalExtras(extras);
                    adView.forceRefresh();
                }
            }
        }
        super.onRegionChanged(region, zoom, useLastLocation);
    }
}
