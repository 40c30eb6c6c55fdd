/*
 * When a flag event is raised, it refreshes the agent-related views and search criteria, rewrites
 * the stored role for users who are not agents, clears all map and list annotations, resets the
 * listing counts, and starts a new listing load.
 */
package com.aldevex.activities;

import android.content.SharedPreferences;

import com.aldevex.BaseApplication;
import com.aldevex.ViewIds;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.branding.AgentUtils;
import com.aldevex.events.EventBusHelper;
import com.aldevex.events.StringFlagEvent;
import com.aldevex.fragments.FragmentTransactions;
import com.aldevex.fragments.SearchCriteriaFragment;
import com.aldevex.views.NavigationMenuView;

public class CrmlsMapActivity extends MapActivity {

    @Override
    public void onEventMainThread(final StringFlagEvent event) {
        if (event.isFlag()) {
            if (getContactMenu() != null)
                getContactMenu().refresh();

            NavigationMenuView menuButton = (NavigationMenuView) findViewById(ViewIds.navigationMenu);
            if (menuButton != null)
                menuButton.refreshAgentInfo();

            SearchCriteriaFragment fragment = (SearchCriteriaFragment)FragmentTransactions.findFragmentByTag(getSupportFragmentManager(),
                    SearchCriteriaFragment.TAG);
            if (fragment != null)
                fragment.onSearchContextChanged();

            if (!AgentUtils.isAgentRole()) {
                // Example: the text "search0" stores role "listHubMember", and any other text
                // stores "idxMember". Both analytics updates then run with the new value.
                String role = "search0".equals(event.getText()) ? "listHubMember" : "idxMember";
                SharedPreferences.Editor editor = BaseApplication.getSharedPreferences().edit();
                editor.putString("role", role);
                editor.apply();
                HsAnalytics.updateRoleProperty();
                HsAnalytics.updateUserTraits();
            }

            // Markers, polygons and the selection are cleared before refreshListings, so no
            // results from the earlier context remain on the map.
            if (getMapFragment() != null) {
                clearMapMarkers();
                getMapFragment().clearMarkers();
                getMapFragment().clearPolygons();
                getMapFragment().setSelectedMarker(null);
            }
            if (getListFragment() != null)
                getListFragment().updateAnnotations(null, false);

            updateListingCounts(-1, -1);
            refreshListings();
        }
        EventBusHelper.hasStickyEvent(event);
    }
}
