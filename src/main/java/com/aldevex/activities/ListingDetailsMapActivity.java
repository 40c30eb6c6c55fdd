/*
 * Shows a listing's location in three tabs, two map modes and a street view panel, with toggleable
 * amenity overlays on the map. onCreate either builds the map and street view fragments from the
 * intent's annotation or, after recreation, finds the restored map fragment and reads flags,
 * selected types and cached amenities back from the bundle. onResume starts an amenity fetch
 * unless data is already held, onPause cancels it, and results are kept per type in a sparse
 * array. Each amenity change merges the lists of the selected types and pushes them to the map
 * fragment, while street view callbacks set flags that decide which overlay appears when that tab
 * is shown.
 */
package com.aldevex.activities;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.aldevex.ColorRes;
import com.aldevex.LayoutIds2;
import com.aldevex.ViewIds;
import com.aldevex.fragments.ListingDetailsMapFragment;
import com.aldevex.fragments.ListingDetailsStreetViewFragment;
import com.aldevex.listingdetails.models.AmenityData;
import com.aldevex.listingdetails.tasks.AmenityDataTask;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.tasks.TaskUtils;

import java.util.ArrayList;
import java.util.List;
import timber.log.Timber;

public class ListingDetailsMapActivity extends BaseActivity implements
        ListingDetailsStreetViewFragment.StreetViewListener {
    /**
     * Amenity type codes (0 to 4) currently toggled on; read from or written to the bundle, and
     * mutated by the filter click handlers.
     */
    private ArrayList<Integer> selectedAmenityTypes;
    private ListingDetailsMapFragment mapFragment;
    private boolean showStreetView;
    /**
     * Set by the street view fragment callbacks and kept while another tab is showing, so
     * setStreetViewMode can show the matching overlay later; both flags are saved across
     * recreation.
     */
    private boolean streetViewInaccurate;
    private boolean streetViewUnavailable;
    /**
     * Tab position last handled; starts at -1 so it never equals a real position before the first
     * selection is handled.
     */
    private int selectedTab = -1;
    private String amenitiesUrl;
    /**
     * Fetched amenities keyed by type code; null means nothing is loaded, which is the condition
     * that lets loadAmenities start a fetch.
     */
    private SparseArray<ArrayList<AmenityData>> amenitiesByType;
    private AmenityDataTask amenitiesTask;

    /**
     * Only a non-null list is stored, so a type missing from the bundle leaves no entry, and a
     * bundle with none leaves the array empty.
     */
    private void restoreAmenities(Bundle savedInstanceState, String key, int amenityType) {
        ArrayList<AmenityData> amenities = savedInstanceState.getParcelableArrayList(key);
        if (amenities != null) {
            amenitiesByType.put(amenityType, amenities);
        }
    }

    /**
     * Copies the type's list into a new ArrayList for the bundle; only called when amenitiesByType
     * is non-null.
     */
    private void saveAmenities(Bundle outState, String key, int amenityType) {
        outState.putParcelableArrayList(key, new ArrayList<AmenityData>(amenitiesByType.get(amenityType)));
    }

    /**
     * Shows or hides the street view warning button and fades the header background between
     * transparent and the warning color over 450 ms. Returns quietly if either view is absent from
     * the layout.
     */
    private void setStreetViewVisible(boolean visible) {
        final View streetViewOverlay = findViewById(ViewIds.header_container);
        final View fragInfoButton = findViewById(ViewIds.street_view_warning);
        if (fragInfoButton == null || streetViewOverlay == null) {
            return;
        }

        int currentVisible = fragInfoButton.getVisibility();
        fragInfoButton.setVisibility(visible ? View.VISIBLE : View.GONE);

        // The fade runs only on a real change: GONE to shown, or VISIBLE to hidden. For example,
        // visible=true while the button is already VISIBLE only sets visibility, so repeated
        // distance callbacks don't restart the fade.
        if ((visible && currentVisible == View.GONE) || (!visible && currentVisible == View.VISIBLE)) {
            final int beforeColor = ContextCompat.getColor(this, visible ? android.R.color.transparent : ColorRes.street_view_warning_background);
            final int afterColor = ContextCompat.getColor(this, visible ? ColorRes.street_view_warning_background : android.R.color.transparent);

            ValueAnimator colorAnim = ValueAnimator.ofObject(
                    new ArgbEvaluator(), beforeColor, afterColor);
            colorAnim.setDuration(450);
            colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    streetViewOverlay.setBackgroundColor((Integer) animator.getAnimatedValue());
                }
            });
            colorAnim.start();
        }
    }

    /**
     * Amenities are reapplied here only while street view mode is still on, which is the case when
     * a map tab is picked straight from the street view tab, because the tab handler calls
     * setStreetViewMode(false) after this.
     */
    private void setMapType(int mapType) {
        mapFragment.setMapType(mapType);
        if (showStreetView) {
            applyAmenities(mapFragment, false);
        }
    }

    private void setNoStreetViewVisible(boolean visible) {
        View noStreetViewView = findViewById(ViewIds.no_street_view);
        if (noStreetViewView != null) {
            noStreetViewView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * In street view the amenity filter panel is hidden; leaving it makes the street view
     * container INVISIBLE rather than GONE. Leaving hides both overlays; entering shows the
     * inaccurate-location warning if flagged, otherwise the unavailable message if flagged.
     * showStreetView is updated last, after the overlays.
     */
    private void setStreetViewMode(boolean enabled) {
        findViewById(ViewIds.amenity_filters)
                .setVisibility(enabled ? View.GONE : View.VISIBLE);
        findViewById(ViewIds.street_view_container)
                .setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);

        if (!enabled) {
            if (findViewById(ViewIds.street_view_warning).getVisibility() == View.VISIBLE) {
                setStreetViewVisible(false);
            }
            setNoStreetViewVisible(false);
        } else if (streetViewInaccurate) {
            setStreetViewVisible(true);
        } else if (streetViewUnavailable) {
            setNoStreetViewVisible(true);
        }

        showStreetView = enabled;
    }

    /**
     * The type codes 0 to 4 here must match those used by the restore calls in onCreate, by
     * onSaveInstanceState, and as keys of the fetched sparse array.
     */
    private void setupAmenityFilters() {
        setupAmenityFilter(findViewById(ViewIds.amenity_coffee), 0);
        setupAmenityFilter(findViewById(ViewIds.amenity_food), 1);
        setupAmenityFilter(findViewById(ViewIds.amenity_fun), 2);
        setupAmenityFilter(findViewById(ViewIds.amenity_schools), 3);
        setupAmenityFilter(findViewById(ViewIds.amenity_shopping), 4);
    }

    /**
     * Initial selection mirrors selectedAmenityTypes, so the filters reflect restored state after
     * recreation.
     */
    private void setupAmenityFilter(final View amenityView, int type) {
        amenityView.setSelected(selectedAmenityTypes.contains(type));
        // The tag carries the amenity type for the click handler
        amenityView.setTag(type);
        amenityView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the view's selection and adds or removes its type code, then redraws
                // with animation. Removal casts the tag to Object so List.remove(Object) removes
                // the value rather than an index: tag 3 removes the code 3, not element 3.
                boolean enabled = !amenityView.isSelected();
                amenityView.setSelected(enabled);
                if (enabled) {
                    selectedAmenityTypes.add((int) amenityView.getTag());
                } else {
                    //noinspection RedundantCast
                    selectedAmenityTypes.remove((Object) amenityView.getTag());
                }

                refreshAmenities(true);
            }
        });
    }

    /**
     * Merges the cached lists of the selected types in selection order and hands them to the map
     * fragment; with no fragment given it looks one up by tag, and if that finds none nothing is
     * shown. Does nothing before amenities are loaded. Any selected type sets animated to true, so
     * the argument only matters when the selection is empty, such as after clearing the last
     * filter.
     */
    private void applyAmenities(Fragment fragment, boolean animated) {
        if (amenitiesByType == null) {
            return;
        }

        List<AmenityData> combinedAmenities = new ArrayList<>();
        for (int type : selectedAmenityTypes) {
            combinedAmenities.addAll(amenitiesByType.get(type));
            animated = true;
        }

        if (fragment == null) {
            fragment = getSupportFragmentManager().findFragmentByTag(ListingDetailsMapFragment.TAG);
        }

        if (fragment instanceof ListingDetailsMapFragment) {
            ((ListingDetailsMapFragment) fragment).showAmenities(
                    combinedAmenities,
                    animated);
        }
    }

    private void refreshAmenities(boolean animated) {
        applyAmenities(null, animated);
    }

    /**
     * Indefinite length keeps the snackbar up until Retry is tapped or it is dismissed.
     */
    private void showAmenitiesError() {
        Snackbar snack = Snackbar.make(
                findViewById(ViewIds.snackbar_container),
                "Amenities Failed to Load",
                Snackbar.LENGTH_INDEFINITE);

        snack.setAction("Retry", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the cache is required, since loadAmenities returns early while
                // amenitiesByType is non-null.
                amenitiesByType = null;
                loadAmenities();
            }
        });

        snack.show();
    }

    /**
     * Starts a fetch only when no amenities are held, so data restored from the bundle or already
     * fetched is not requested again on each resume. On success the whole array replaces the cache
     * and the map is refreshed; on error a retry snackbar is shown.
     */
    private void loadAmenities() {
        if (amenitiesByType != null) {
            return;
        }

        amenitiesTask = new AmenityDataTask(amenitiesUrl, new AmenityDataTask.AmenityListener() {
            @Override
            public void onAmenitiesLoaded(SparseArray<ArrayList<AmenityData>> amenities) {
                amenitiesByType = amenities;
                refreshAmenities(false);
            }

            @Override
            public void onError(Exception error) {
                Timber.e("Unable to load amenities", error);
                showAmenitiesError();
            }
        });
        amenitiesTask.execute();
    }

    /**
     * Called by the street view fragment; the flag is recorded whichever tab is showing, but the
     * warning appears now only in street view mode.
     */
    @Override
    public void onLocationDistant() {
        streetViewInaccurate = true;
        if (showStreetView) {
            setStreetViewVisible(true);
        }
    }

    /**
     * Same pattern as onLocationDistant, but for the no-panorama message.
     */
    @Override
    public void onPanoramaUnavailable() {
        streetViewUnavailable = true;
        if (showStreetView) {
            setNoStreetViewVisible(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setOrientationLock(true);
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds2.activity_listing_details_map);

        HomeAnnotation annotation = null;
        Bundle args = getIntent().getExtras();
        if (args != null) {
            annotation = args.getParcelable("com.aldevex.ANNOTATION");
        }

        boolean streetViewNotAvailableVisible = false;

        // Both the extras and the annotation are required; otherwise an error is shown and no
        // fragments, tabs or listeners are set up.
        if (args != null && annotation != null) {
            amenitiesUrl = args.getString("amenitiesUrl");
            int mapType = args.getInt("mapType");

            if (savedInstanceState != null) {
                selectedAmenityTypes = savedInstanceState.getIntegerArrayList("stateSelectedAmenities");
                showStreetView = savedInstanceState.getBoolean("showStreetView");

                // An empty result is turned back to null so that onResume will fetch amenities
                // again.
                amenitiesByType = new SparseArray<>();
                restoreAmenities(savedInstanceState, "stateAmenityCoffee", 0);
                restoreAmenities(savedInstanceState, "stateAmenityFood", 1);
                restoreAmenities(savedInstanceState, "stateAmenityFun", 2);
                restoreAmenities(savedInstanceState, "stateAmenitySchools", 3);
                restoreAmenities(savedInstanceState, "stateAmenityShopping", 4);
                if (amenitiesByType.size() == 0) {
                    amenitiesByType = null;
                }

                // After recreation the fragments already exist, so the map fragment is found by
                // tag rather than created, and its current map type replaces the intent's value so
                // the matching tab is chosen below.
                mapFragment = (ListingDetailsMapFragment) getSupportFragmentManager()
                        .findFragmentByTag(ListingDetailsMapFragment.TAG);
                if (mapFragment != null) {
                    mapType = mapFragment.getMapType();
                }
                streetViewNotAvailableVisible = savedInstanceState.getBoolean("stateNoStreetViewVisible", false);

                streetViewInaccurate = savedInstanceState.getBoolean("stateStreetViewInaccurate", false);
                streetViewUnavailable = savedInstanceState.getBoolean("stateNoStreetViewAvailable", false);
            } else {
                showStreetView = args.getBoolean("showStreetView");
                selectedAmenityTypes = new ArrayList<>();
                // On a fresh start only type 0 is preselected, and only when the intent asks for
                // default amenities.
                if (args.getBoolean("showDefaultAmenities")) {
                    selectedAmenityTypes.add(0);
                }

                mapFragment = ListingDetailsMapFragment.newInstance(annotation);
                ListingDetailsStreetViewFragment streetViewFragment =
                        ListingDetailsStreetViewFragment.newInstance(annotation);

                // Both fragments are added under their tags, which the later lookups by tag rely
                // on.
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(ViewIds.map_container, mapFragment, ListingDetailsMapFragment.TAG);
                transaction.add(ViewIds.street_view_container, streetViewFragment, ListingDetailsStreetViewFragment.TAG);
                transaction.show(mapFragment);
                transaction.commit();
            }

            // Boundaries are read from the intent on every creation, including after recreation.
            ArrayList propertyBoundaries = args.getParcelableArrayList("propertyBoundaries");
            if (propertyBoundaries != null) {
                mapFragment.setPolygons(propertyBoundaries);
            }

            final Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            setTitle("");

            findViewById(ViewIds.street_view_warning).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setStreetViewVisible(false);
                }
            });

            setupAmenityFilters();

            // On API 21 and later the first inset dispatch pushes the toolbar down by the status
            // bar height, and in landscape also pads the filter panel. The listener removes itself
            // after one run because margin and padding are added with +=, so each further dispatch
            // would add the height again, e.g. 24 px becoming 48 px.
            if (Build.VERSION.SDK_INT >= 21) {
                ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content),
                        new OnApplyWindowInsetsListener() {
                            @Override
                            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                                int statusBarHeight = insets.getSystemWindowInsetTop();
                                LinearLayout.LayoutParams layoutParams =
                                        (LinearLayout.LayoutParams) toolbar.getLayoutParams();
                                layoutParams.topMargin += statusBarHeight;
                                toolbar.setLayoutParams(layoutParams);

                                if (getResources().getConfiguration().orientation ==
                                        Configuration.ORIENTATION_LANDSCAPE) {
                                    View amenityFilterPanel = findViewById(ViewIds.amenity_filters);
                                    amenityFilterPanel.setPadding(
                                            amenityFilterPanel.getPaddingLeft(),
                                            amenityFilterPanel.getPaddingTop() + statusBarHeight,
                                            amenityFilterPanel.getPaddingRight(),
                                            amenityFilterPanel.getPaddingBottom());
                                }

                                ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), null);
                                return insets;
                            }
                        });
            }

            final TabLayout layout = (TabLayout) findViewById(ViewIds.map_tabs);
            layout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Position 0 passes map type 1, position 1 passes 4, position 2 enters street
                    // view. Each branch runs only when the position differs from selectedTab,
                    // which is updated after the switch.
                    switch (tab.getPosition()) {
                        case 0: // Normal map type
                            if (selectedTab != 0) {
                                setMapType(1);
                                setStreetViewMode(false);

                                if (!showStreetView) {
                                    refreshAmenities(false);
                                }
                            }

                            break;
                        case 1: // Satellite
                            if (selectedTab != 1) {
                                setMapType(4);
                                setStreetViewMode(false);

                                if (!showStreetView) {
                                    refreshAmenities(false);
                                }
                            }

                            break;
                        case 2: // Street view
                            if (selectedTab != 2) {
                                setStreetViewMode(true);
                            }

                            break;
                    }

                    selectedTab = tab.getPosition();
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }
            });

            // Street view mode wins; otherwise map type 4 picks tab 1 and any other type tab 0,
            // matching the codes the tab handler passes.
            TabLayout.Tab initialTab;
            if (showStreetView) {
                initialTab = layout.getTabAt(2);
            } else if (mapType == 4) {
                initialTab = layout.getTabAt(1);
            } else {
                initialTab = layout.getTabAt(0);
            }

            if (initialTab != null) {
                initialTab.select();
            }

            // Restores the unavailable message visibility that was saved from the view itself;
            // false on a fresh start.
            setNoStreetViewVisible(streetViewNotAvailableVisible);
        } else {
            showError("There was a problem with loading the property data. Please try again.", true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The running fetch is handed to TaskUtils for cancellation; onResume calls loadAmenities,
     * which fetches again only while the cache is still null.
     */
    @Override
    protected void onPause() {
        super.onPause();
        TaskUtils.cancelTask(amenitiesTask, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadAmenities();
    }

    /**
     * Writes the flags, selection and per-type lists under the keys onCreate reads back;
     * stateNoStreetViewVisible is taken from the live view rather than a field. Lists are written
     * only when loaded, so a restore without them leaves the cache null and a fetch follows.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("showStreetView", showStreetView);
        outState.putBoolean("stateNoStreetViewVisible", findViewById(ViewIds.no_street_view).getVisibility() == View.VISIBLE);
        outState.putBoolean("stateNoStreetViewAvailable", streetViewUnavailable);
        outState.putBoolean("stateStreetViewInaccurate", streetViewInaccurate);
        outState.putIntegerArrayList("stateSelectedAmenities", selectedAmenityTypes);
        if (amenitiesByType != null) {
            saveAmenities(outState, "stateAmenityCoffee", 0);
            saveAmenities(outState, "stateAmenityFood", 1);
            saveAmenities(outState, "stateAmenityFun", 2);
            saveAmenities(outState, "stateAmenitySchools", 3);
            saveAmenities(outState, "stateAmenityShopping", 4);
        }
    }
}
