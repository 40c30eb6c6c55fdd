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

    public void onEventMainThread(final StringFlagEvent event) {
        if (event.isFlagSet()) {
            if (getContactMenu() != null)
                getContactMenu().resetMenu();

            NavigationMenuView menuButton = (NavigationMenuView) findViewById(ViewIds.navigation_menu_button);
            if (menuButton != null)
                menuButton.refresh();

            SearchCriteriaFragment fragment = (SearchCriteriaFragment)FragmentTransactions.findFragment(getSupportFragmentManager(),
                    SearchCriteriaFragment.TAG);
            if (fragment != null)
                fragment.onSearchContextChange2();

            if (!AgentUtils.isAgentRole()) {
                String role = "search0".equals(event.getValue()) ? "listHubMember" : "idxMember";
                SharedPreferences.Editor editor = BaseApplication.getSharedPreferences().edit();
                editor.putString("role", role);
                editor.apply();
                HsAnalytics.updateRoleProperty();
                HsAnalytics.updateUserTraits();
            }

            if (getMapFragment() != null) {
                clearMapMarkers();
                getMapFragment().clearListings();
                getMapFragment().clearOverlays();
                getMapFragment().setSelectedListing(null);
            }
            if (getListFragment() != null)
                getListFragment().setListings(null, false);

            updateSelection(-1, -1);
            refreshSearch();
        }
        EventBusHelper.hasStickyEvent(event);
    }
}
