/*
 * Drives the main search screen. It keeps the current FilterCriteria, runs searches through
 * SearchService, and spreads each result to the map fragment as markers, to the list fragment, and
 * to the status bar count. Criteria come from the launching intent, the application or saved
 * storage. Drawer, menu, map and event-bus callbacks change them, and each pause writes them back
 * to the application. In map mode a search uses the map's visible region, so the first search
 * waits until the map fragment attaches and later ones follow each region change. Listings opened
 * from the map are remembered in recentlyViewed, loaded from and saved to shared preferences as
 * JSON, and their markers are flagged when drawn.
 */
package com.aldevex.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.aldevex.BaseApplication
import com.aldevex.FilterCriteria
import com.aldevex.R
import com.aldevex.StartupService
import com.aldevex.StringIds
import com.aldevex.ViewIds
import com.aldevex.commute.CommuteTimeManager
import com.aldevex.config.BrandConfig
import com.aldevex.db.network.NetworkService
import com.aldevex.events.AnnotationEvent
import com.aldevex.events.CommuteTimeEvent
import com.aldevex.events.EventBusHelper
import com.aldevex.events.MenuButtonEvent
import com.aldevex.events.StringFlagEvent
import com.aldevex.exceptions.PermissionDeniedException
import com.aldevex.fragments.AgentSearchFragment
import com.aldevex.fragments.ChatShareAppDescFragment
import com.aldevex.fragments.CommuteTimeFragment
import com.aldevex.fragments.EditProfileFragment
import com.aldevex.fragments.FragmentTransactions
import com.aldevex.fragments.MlsCartsDialogFragment
import com.aldevex.fragments.MyContactsFragment
import com.aldevex.fragments.MraListFragment
import com.aldevex.fragments.MraMapFragment
import com.aldevex.fragments.MyAccountDialogFragment
import com.aldevex.fragments.SavedSearchListFragment
import com.aldevex.fragments.SearchCriteriaFragment
import com.aldevex.listingdetails.events.WidgetActionEvent
import com.aldevex.login.AgentSession
import com.aldevex.maps.MapProvider
import com.aldevex.maps.ValueHolder
import com.aldevex.models.DeepLink
import com.aldevex.search.CoordinateRegion
import com.aldevex.search.CoordinateRegionPolygon
import com.aldevex.search.HomeAnnotation
import com.aldevex.search.HomeOptions
import com.aldevex.search.ListingSummary
import com.aldevex.search.SearchListener
import com.aldevex.search.SearchService
import com.aldevex.search.ThemeItem
import com.aldevex.util.DeepLinks
import com.aldevex.util.LocationProvider
import com.aldevex.util.PermissionHelper
import com.aldevex.util.SortUtil
import com.aldevex.views.ContactMenuOption
import com.aldevex.views.ContactMenuView
import com.aldevex.views.NavigationMenuView
import com.aldevex.views.UserAccountView
import com.aldevex.widgets.StatusBarView
import timber.log.Timber
import javax.inject.Inject

/**
 * The main screen: listings of the current search on a map and in a list, the navigation menu,
 * the contact menu in the drawer, commute time areas, and the screens the menus open.
 */
open class MapActivity : BaseActivity(), MraMapFragment.MapListener {

    /**
     * Filled by the app component's inject call in onCreate; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var networkService: NetworkService

    /**
     * The map and list fragments are either found again after recreation or created in onCreate;
     * until then they are null, so every caller uses safe calls.
     */
    var mapFragment: MraMapFragment? = null
        private set

    var listFragment: MraListFragment? = null
        private set

    var contactMenu: ContactMenuView? = null
        private set

    /**
     * Built on first access, which in this class is moveToMyLocation.
     */
    val locationHelper: LocationProvider by lazy { LocationProvider(this) }

    private val searchService: SearchService by lazy { BaseApplication.searchService }

    /**
     * The criteria every search uses; set in onCreate before any search can run, then replaced by
     * search intents and events or changed in place by map, polygon and sort callbacks.
     */
    private lateinit var filterCriteria: FilterCriteria

    /**
     * Last listings shown, kept so an UpdateMarker event can replace one entry and redraw
     * everything.
     */
    private var listings: List<HomeAnnotation> = emptyList()

    /**
     * Listings opened so far, keyed by their mls value; loadRecentlyViewedMarkers replaces it with
     * a map built the same way before filling it.
     */
    private var recentlyViewed = MapActivityLoadRecentlyViewedMarkersMapClosure(16, 0.75f, 16, 0.75f, true)

    /**
     * True while the list is the active view; on phone layouts back then returns to the map
     * instead of leaving.
     */
    private var showingList = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection runs right after super, so networkService is set before any other step of
        // onCreate.
        BaseApplication.app.appComponent.inject(this)
        setContentView(R.layout.activity_map)

        contactMenu = findViewById(ViewIds.contactMenu)
        // Criteria lookup order: the intent's extra, then the application's current criteria, then
        // the copy restored from storage.
        filterCriteria = intent.getParcelableExtra("com.aldevex.FILTER_CRITERIA")
            ?: BaseApplication.app.getFilterCriteria()
            ?: BaseApplication.restoreFilterCriteria()
        // Loaded before any search, so the first result's markers already know which listings were
        // opened.
        loadRecentlyViewedMarkers()

        // The inner listener holds this activity; onDestroy removes it from the shared search
        // service again.
        searchService.setListener(MapSearchListener())

        val fragmentManager = supportFragmentManager
        // After recreation the fragment manager has re-attached both fragments; they are reused
        // only when both are found, otherwise a new pair is created and shown.
        val existingMap: MraMapFragment? = FragmentTransactions.findFragmentByTag(fragmentManager, MraMapFragment.TAG)
        val existingList: MraListFragment? = FragmentTransactions.findFragmentByTag(fragmentManager, MraListFragment.TAG)
        if (existingMap != null && existingList != null) {
            mapFragment = existingMap
            listFragment = existingList
        } else {
            // finish is passed as the callback selectMapProvider may run.
            val providerType = MapProvider.selectMapProvider(this) { finish() }
            mapFragment = MapProvider.createMapFragment(providerType)
            listFragment = MraListFragment.newInstance(true)
            FragmentTransactions.showMapAndList(fragmentManager, mapFragment, listFragment)
        }

        findViewById<NavigationMenuView>(ViewIds.navigationMenu)?.setupButtons()
        // the filter drawer's search box shows its suggestions only while the drawer is open
        findViewById<DrawerLayout>(R.id.drawer_layout)?.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerOpened(drawerView: View) = setFilterDrawerOpen(drawerView, true)
            override fun onDrawerClosed(drawerView: View) = setFilterDrawerOpen(drawerView, false)
        })

        // Only on a fresh start: startup work, the launching search intent and the filter drawer
        // fragment; a recreated activity reuses its restored fragments instead.
        if (savedInstanceState == null) {
            StartupService.start(this, false)
            handleSearchIntent(intent)
            // the filter drawer starts from the criteria searched last
            FragmentTransactions.showFragment(fragmentManager, SearchCriteriaFragment())
        }
    }

    private fun setFilterDrawerOpen(drawerView: View, open: Boolean) {
        // The listener fires for either drawer; only the filter drawer, matched by its container
        // id, is forwarded to the criteria fragment.
        if (drawerView.id == ViewIds.search_criteria_container) {
            FragmentTransactions.findFragmentByTag<SearchCriteriaFragment>(supportFragmentManager, SearchCriteriaFragment.TAG)?.setDrawerOpen(open)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return this newest intent from now on.
        setIntent(intent)
        handleSearchIntent(intent)
    }

    override fun onDestroy() {
        // The listener is detached and the search cancelled before the recently viewed listings
        // are saved, so the service no longer holds this activity's listener.
        searchService.setListener(null)
        searchService.cancelSearch()
        saveRecentlyViewedMarkers()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Criteria are stored in the application and persisted on every pause, which is where
        // onCreate's fallbacks read them on a later start.
        BaseApplication.app.setFilterCriteria(filterCriteria)
        BaseApplication.saveFilterCriteria()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results of every request code are handled alike; cancelled results or ones without data
        // change nothing.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return
        }
        val annotation: HomeAnnotation? = data.getParcelableExtra("com.aldevex.ANNOTATION")
        if (annotation != null) {
            // Favorite or hidden state changed on the details screen
            EventBusHelper.postEvent(AnnotationEvent(AnnotationEvent.Type.UpdateMarker, annotation))
        }
        // as? yields null when the extra is missing or of another type, so no button is selected
        // then.
        val button = data.getSerializableExtra("navigationMenuButton") as? NavigationMenuView.MenuButton
        if (button != null) {
            findViewById<NavigationMenuView>(ViewIds.navigationMenu)?.select(button)
        }
    }

    /**
     * Back first closes an open start drawer, then lets FragmentTransactions pop its own screens,
     * then on phone layouts leaves the list for the map; only when none applies does the activity
     * go back.
     */
    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (drawer != null && drawer.isDrawerOpen(Gravity.START)) {
            closeDrawer()
        } else if (!FragmentTransactions.handleBackPress(supportFragmentManager)) {
            if (showingList && FragmentTransactions.isPhoneLayout()) {
                showMap()
            } else {
                super.onBackPressed()
            }
        }
    }

    /**
     * Runs the search an intent asks for (ACTION_SEARCH with a FilterCriteria), else the current search.
     */
    private fun handleSearchIntent(intent: Intent?) {
        // Nothing happens unless the intent is ACTION_SEARCH and carries criteria; criteria not in
        // map mode also switch to the list before searching.
        val criteria: FilterCriteria? = intent?.getParcelableExtra("com.aldevex.FILTER_CRITERIA")
        if (intent != null && Intent.ACTION_SEARCH == intent.action && criteria != null) {
            filterCriteria = criteria
            if (!criteria.isMapSearchMode) {
                showList()
            }
            search()
        }
    }

    // ******************** search ********************

    fun refreshListings() {
        // Forces a refresh, unlike the default calls of search.
        search(true)
    }

    private fun search(forceRefresh: Boolean = false) {
        // In map mode the search area follows the visible region; it keeps the old region while
        // there is no map fragment or it reports none.
        if (filterCriteria.isMapSearchMode) {
            filterCriteria.searchRegion = mapFragment?.visibleRegion ?: filterCriteria.searchRegion
        }
        if (filterCriteria.isMapSearchMode && filterCriteria.searchRegion == null) {
            // The map has not laid out yet; it searches when it is attached
            return
        }
        // The application is given the criteria being searched before the service runs the search.
        BaseApplication.app.setFilterCriteria(filterCriteria)
        searchService.searchWithRefresh(filterCriteria, forceRefresh)
    }

    fun clearMapMarkers() {
        // Emptying listings too means a later UpdateMarker event finds nothing to redraw.
        listings = emptyList()
        mapFragment?.clearMarkers()
    }

    /**
     * Shows in the status bar how many listings are shown of how many match (-1 = unknown).
     */
    fun updateListingCounts(shown: Int, total: Int) {
        // Returns quietly when the layout has no status bar.
        val statusBar = findViewById<StatusBarView>(ViewIds.status_bar_view) ?: return
        // Example: shown 50 and total 200 format listingCountFormat with 50 and 200; either value
        // below zero, as with -1, clears the text.
        statusBar.setPropertyCount(if (shown < 0 || total < 0) "" else getString(R.string.listingCountFormat, shown, total))
    }

    /**
     * Replaces every map marker with the new data and passes the full list to the list fragment
     * and to the counts.
     */
    private fun showListings(data: List<HomeAnnotation>, total: Int) {
        listings = data
        val map = mapFragment
        if (map != null) {
            map.clearMarkers()
            for (annotation in data) {
                // Listings without a coordinate are left off the map but still reach the list and
                // the count.
                val coordinate = annotation.coordinate ?: continue
                // The final argument flags listings already opened, looked up in recentlyViewed by
                // mls.
                map.addHomeMarker(coordinate.latitude, coordinate.longitude, annotation, annotation.priceLabel,
                    annotation.getColor(ThemeItem.ColorType.BACKGROUND), annotation.getColor(ThemeItem.ColorType.TEXT),
                    annotation.getColor(ThemeItem.ColorType.BACKGROUND), annotation.isFavorite, true,
                    false, recentlyViewed.containsKey(annotation.mls))
            }
        }
        listFragment?.updateAnnotations(data, false)
        updateListingCounts(data.size, total)
    }

    /**
     * The status bar's updating indicator turns on at start and off on completion, error or
     * finish; only completion shows results.
     */
    private inner class MapSearchListener : SearchListener {
        override fun onSearchStarted(criteria: FilterCriteria) {
            findViewById<StatusBarView>(ViewIds.status_bar_view)?.setUpdating(true)
        }

        /**
         * Results pass through unchanged.
         */
        override fun onFilterResults(criteria: FilterCriteria, data: List<HomeAnnotation>, totalResults: Int): List<HomeAnnotation> {
            return data
        }

        override fun onSearchComplete(criteria: FilterCriteria, data: List<HomeAnnotation>, totalResults: Int) {
            findViewById<StatusBarView>(ViewIds.status_bar_view)?.setUpdating(false)
            showListings(data, totalResults)
        }

        override fun onSearchError(criteria: FilterCriteria, error: Exception) {
            Timber.e(error, "Listing search failed")
            findViewById<StatusBarView>(ViewIds.status_bar_view)?.setUpdating(false)
            // Falls back to the generic error string when the exception carries no message.
            showError(error.message ?: getString(R.string.error), false)
        }

        override fun onSearchFinished(criteria: FilterCriteria?) {
            findViewById<StatusBarView>(ViewIds.status_bar_view)?.setUpdating(false)
        }
    }

    // ******************** map and list ********************

    private fun showList() {
        // Without a list fragment nothing changes, not even showingList; on layouts other than
        // phone only the flag is set.
        val list = listFragment ?: return
        showingList = true
        if (FragmentTransactions.isPhoneLayout()) {
            // commitAllowingStateLoss lets this run from events arriving after state was saved, at
            // the cost of losing the change if the activity is then recreated.
            supportFragmentManager.beginTransaction().show(list).commitAllowingStateLoss()
        }
    }

    private fun showMap() {
        val list = listFragment ?: return
        showingList = false
        if (FragmentTransactions.isPhoneLayout()) {
            supportFragmentManager.beginTransaction().hide(list).commitAllowingStateLoss()
        }
    }

    private fun openListing(annotation: HomeAnnotation) {
        // Recorded before opening details, so the listing's marker is flagged on the next redraw;
        // the result returns in onActivityResult.
        recentlyViewed[annotation.mls] = ListingSummary(annotation)
        val intent = Intent(this, ListingDetailsActivity::class.java)
        intent.putExtra("com.aldevex.URL", annotation.propertyUrlForAgent)
        intent.putExtra("com.aldevex.ANNOTATION", annotation)
        startActivityForResult(intent, REQUEST_LISTING_DETAILS)
    }

    /**
     * Only balloons holding a HomeAnnotation open details; other marker values are ignored.
     */
    override fun onBalloonClicked(marker: ValueHolder<*>?) {
        (marker?.value as? HomeAnnotation)?.let { openListing(it) }
    }

    override fun onPolygonAdded(polygon: CoordinateRegionPolygon?) {
        if (polygon != null) {
            // The drawn polygon is added to the criteria's map polygons and the search reruns with
            // it.
            filterCriteria.addMapPolygons(listOf(polygon))
            search()
        }
    }

    override fun onMarkerSelected(marker: ValueHolder<*>?) {
        val annotation = marker?.value as? HomeAnnotation ?: return
        // Scrolls the list to the tapped marker's listing.
        listFragment?.scrollToAnnotation(annotation, true, true)
    }

    override fun onMapTouched() {
        // the map has hidden its balloon and cleared its marker selection
        listFragment?.clearSelection()
    }

    /**
     * Initial camera: the criteria's region, else the last saved map region, else the brand's
     * default region; then the first search runs, which in map mode needs this attached map for
     * its region.
     */
    override fun onFragmentAttached(fragment: MraMapFragment?) {
        val map = fragment ?: return
        val region: CoordinateRegion? = filterCriteria.searchRegion
            ?: BaseApplication.savedMapRegion
            ?: BrandConfig.getInstance().getCoordinateRegion("mraMarketDefaultRegion")
        if (region != null) {
            map.moveToLocation(region.centerLatitude, region.centerLongitude, region.latitudeDelta, region.longitudeDelta)
        }
        search()
    }

    override fun onCenterChanged(latitude: Double, longitude: Double) {
    }

    /**
     * Every region change is saved for the next start; it triggers a search only in map-search
     * mode.
     */
    override fun onRegionChanged(region: CoordinateRegion?, latitudeSpan: Float, animate: Boolean) {
        if (region == null) {
            return
        }
        BaseApplication.app.saveMapRegion(region)
        if (filterCriteria.isMapSearchMode) {
            filterCriteria.searchRegion = region
            search()
        }
    }

    // ******************** events ********************

    fun onEventMainThread(event: AnnotationEvent) {
        when (event.type) {
            // Listing-id and saved-search events bring their own criteria, which are forced into
            // list mode and searched with a refresh.
            AnnotationEvent.Type.ListingIds, AnnotationEvent.Type.SavedSearch -> {
                val criteria = event.criteria ?: return
                filterCriteria = criteria
                filterCriteria.searchType = HomeOptions.SearchType.LIST
                filterCriteria.isMapSearchMode = false
                showList()
                search(true)
                closeDrawer()
            }
            AnnotationEvent.Type.Selected, AnnotationEvent.Type.SelectedFavorite, AnnotationEvent.Type.DeepLink ->
                event.annotation?.let { openListing(it) }
            AnnotationEvent.Type.UpdateMarker -> {
                val annotation = event.annotation ?: return
                // indexOf compares with equals, so the updated annotation must equal the shown
                // one; unmatched annotations are ignored.
                val index = listings.indexOf(annotation)
                if (index >= 0) {
                    // The read-only list is copied to replace the entry.
                    listings = listings.toMutableList().also { it[index] = annotation }
                    // The redraw passes the list size as total, so the status bar then shows for
                    // example 40 of 40 even if the search matched more.
                    showListings(listings, listings.size)
                }
            }
            else -> {
            }
        }
    }

    /** The filter drawer's search button (SearchCriteriaFragment) or a search it starts. */
    fun onEventMainThread(event: SearchCriteriaFragment.SearchEvent) {
        val criteria = event.criteria
        // Notify-only events or ones without criteria only close the end drawer.
        if (!event.isNotifyOnly && criteria != null) {
            filterCriteria = criteria.copy()
            // a place chosen in the search box (HomeOptions.SearchItem.CENTER_AT) centers the map on it
            criteria.mapCenter?.let { mapFragment?.moveToLocation(it.latitude, it.longitude) }
            search(true)
        }
        // The end drawer closes in every case.
        findViewById<DrawerLayout>(R.id.drawer_layout)?.closeDrawer(Gravity.END)
    }

    fun onEventMainThread(event: MraMapFragment.MapEvent) {
        when (event.getType()) {
            MraMapFragment.EventType.MyLocation -> moveToMyLocation()
            MraMapFragment.EventType.DrawTool -> {
                // A selected draw tool shows the polygon draw view; an unselected one, or a
                // missing view, hides it.
                if (event.getView()?.isSelected == true) {
                    mapFragment?.showPolygonDrawView()
                } else {
                    mapFragment?.hidePolygonView()
                }
            }
            MraMapFragment.EventType.CommuteTime ->
                FragmentTransactions.showDialog(supportFragmentManager, CommuteTimeFragment())
            else -> {
            }
        }
    }

    fun onEventMainThread(event: MenuButtonEvent) {
        when (event.button) {
            // Map closes the drawer and shows the map; the saved, more and agent buttons refresh
            // the contact menu before opening the start drawer.
            NavigationMenuView.MenuButton.Map -> {
                closeDrawer()
                showMap()
            }
            NavigationMenuView.MenuButton.Chat -> {
                // Large screens get the tablet chat container.
                val chatActivity = if (BaseApplication.isLargeScreen) ChatContainerTabletActivity::class.java else ChatContainerActivity::class.java
                startActivityForResult(Intent(this, chatActivity), REQUEST_MENU_SCREEN)
            }
            NavigationMenuView.MenuButton.HomeSpotter ->
                startActivityForResult(Intent(this, HomeSpotterActivity::class.java), REQUEST_MENU_SCREEN)
            NavigationMenuView.MenuButton.SavedConsumer, NavigationMenuView.MenuButton.SavedMls,
            NavigationMenuView.MenuButton.More, NavigationMenuView.MenuButton.AgentPicture -> {
                contactMenu?.refresh()
                findViewById<DrawerLayout>(R.id.drawer_layout)?.openDrawer(Gravity.START)
            }
            else -> {
            }
        }
    }

    /**
     * The contact menu's options that open a screen here: saved searches, the agent roster, sharing the app, My Account
     * (on its favourites), the contact form (beside the menu, in its account view), logging out to the sign-in and the MLS tools.
     */
    fun onEventMainThread(option: ContactMenuOption) {
        // Saved searches, contacts and MLS carts close the drawer before showing their fragment;
        // dialogs and the profile editor open with the drawer left as it is.
        when (option) {
            ContactMenuOption.SavedSearches, ContactMenuOption.EditableSavedSearches -> {
                closeDrawer()
                FragmentTransactions.showFragment(supportFragmentManager, SavedSearchListFragment.newInstance())
            }
            ContactMenuOption.FindAnAgent, ContactMenuOption.AgentRoster ->
                FragmentTransactions.showDialog(supportFragmentManager, AgentSearchFragment.newInstance())
            ContactMenuOption.ShareApp ->
                FragmentTransactions.showDialog(supportFragmentManager, ChatShareAppDescFragment.newInstance())
            ContactMenuOption.ContactUs -> findViewById<UserAccountView>(R.id.userAccountView)?.showMenuOption(option)
            ContactMenuOption.Logout -> {
                AgentSession.instance.logout()
                openLogin()
            }
            ContactMenuOption.Favorites ->
                FragmentTransactions.showDialog(supportFragmentManager, MyAccountDialogFragment.newInstance(MyAccountDialogFragment.PropertyListType.FAVORITES))
            ContactMenuOption.MyContacts -> {
                closeDrawer()
                FragmentTransactions.showFragment(supportFragmentManager, MyContactsFragment.newInstance(false, false))
            }
            ContactMenuOption.EditProfile ->
                FragmentTransactions.showFragment(supportFragmentManager, EditProfileFragment.newInstance())
            ContactMenuOption.MlsCarts -> {
                closeDrawer()
                FragmentTransactions.showFragment(supportFragmentManager, MlsCartsDialogFragment.newInstance())
            }
            else -> {
            }
        }
    }

    /** The contact menu's web pages (terms of use, privacy policy ...) open in the app. */
    fun onEventMainThread(event: WidgetActionEvent) {
        // The event's actionName is used as the page URL.
        startActivity(Intent(this, WebActivity::class.java).putExtra("com.aldevex.URL", event.actionName))
    }

    fun onEventMainThread(event: SortUtil.SortFieldEvent) {
        val field = event.sortField
        // Replaces all sort fields with the single chosen one, so later searches sort the same
        // way, and resorts the list's current results without a new search.
        filterCriteria.clearSortFields()
        filterCriteria.addSortField(field.fieldName, field.sortOrder)
        listFragment?.resortAnnotations(field)
    }

    fun onEventMainThread(event: CommuteTimeEvent) {
        val map = mapFragment ?: return
        when (event.state) {
            // Each commute time's polygons are drawn as one overlay under its id, which Clear uses
            // to remove them again.
            CommuteTimeEvent.State.Apply -> for (time in event.times) {
                map.drawPolygons(time.polygons, resources.getDimension(R.dimen.polygonStrokeWidth),
                    ContextCompat.getColor(this, R.color.polygonStroke), ContextCompat.getColor(this, R.color.polygonFill), time.getId())
            }
            CommuteTimeEvent.State.Clear -> for (time in event.times) {
                map.removeOverlay(time.getId())
            }
            else -> {
            }
        }
    }

    /**
     * The search context changed (agent branding, MLS switch): the shown listings no longer apply.
     */
    open fun onEventMainThread(event: StringFlagEvent) {
        // Resets everything tied to the old context before the forced refresh: menus, markers,
        // polygons, selection, the list and the counts, which -1 blanks.
        if (event.isFlag) {
            contactMenu?.refresh()
            findViewById<NavigationMenuView>(ViewIds.navigationMenu)?.refreshAgentInfo()
            clearMapMarkers()
            mapFragment?.clearPolygons()
            mapFragment?.setSelectedMarker(null)
            listFragment?.updateAnnotations(null, false)
            updateListingCounts(-1, -1)
            refreshListings()
        }
        EventBusHelper.hasStickyEvent(event)
    }

    /**
     * A deep link handed over (sticky) while the app was starting.
     */
    fun onEventMainThread(link: DeepLink) {
        EventBusHelper.hasStickyEvent(link)
        // Listing links go to DeepLinks, menu and share links open the start drawer, chat links
        // act like the Chat button, search links show the list and refresh, and any other type
        // shows the map.
        when (link.pathType) {
            DeepLink.PathType.ListingDetail -> DeepLinks.handleDeepLink(link)
            DeepLink.PathType.Menu, DeepLink.PathType.ShareApp -> {
                contactMenu?.refresh()
                findViewById<DrawerLayout>(R.id.drawer_layout)?.openDrawer(Gravity.START)
            }
            DeepLink.PathType.ChatConversation, DeepLink.PathType.ChatMessage ->
                onEventMainThread(MenuButtonEvent(NavigationMenuView.MenuButton.Chat, true, false))
            DeepLink.PathType.ListingSearch -> {
                showList()
                refreshListings()
            }
            else -> showMap()
        }
    }

    private fun moveToMyLocation() {
        try {
            // A missing location permission surfaces as PermissionDeniedException; the request's
            // answer returns to onRequestPermissionsResult, which retries.
            val location = locationHelper.getCurrentLocation()
            // A null location leaves the map where it is.
            if (location != null) {
                mapFragment?.moveToLocation(location.latitude, location.longitude, 0.0, 0.0, true)
            }
        } catch (e: PermissionDeniedException) {
            PermissionHelper.requestPermissionsWithRationale(this, getString(StringIds.location_permission_rationale),
                REQUEST_LOCATION_PERMISSION, *e.neededPermissions)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Retries once any of the requested permissions was granted.
        if (requestCode == REQUEST_LOCATION_PERMISSION && grantResults.any { it == android.content.pm.PackageManager.PERMISSION_GRANTED }) {
            moveToMyLocation()
        }
    }

    // ******************** recently viewed listings ********************

    /**
     * Loads the listings viewed before (their markers look "previously selected").
     */
    private fun loadRecentlyViewedMarkers() {
        // With no saved value the initial empty map stays.
        val json = BaseApplication.sharedPrefs.getString("recentlyViewedMarkers", null) ?: return
        try {
            // The TypeToken keeps the element type, so Gson builds ListingSummary objects rather
            // than untyped maps.
            val saved: List<ListingSummary> = Gson().fromJson(json, object : TypeToken<List<ListingSummary>>() {}.type)
            recentlyViewed = MapActivityLoadRecentlyViewedMarkersMapClosure(16, 0.75f, 16, 0.75f, true)
            for (summary in saved) {
                // Entries are keyed by each summary's own key, the same value openListing stores
                // under mls.
                recentlyViewed[summary.key] = summary
            }
        } catch (e: RuntimeException) {
            Timber.e(e, "Could not read the recently viewed listings")
        }
    }

    private fun saveRecentlyViewedMarkers() {
        // Only the values are stored as a JSON list, since load rebuilds the keys from each
        // summary; apply writes in the background.
        BaseApplication.sharedPrefs.edit()
            .putString("recentlyViewedMarkers", Gson().toJson(ArrayList(recentlyViewed.values)))
            .apply()
    }

    /**
     * Request codes for startActivityForResult and the location permission request;
     * onActivityResult does not tell the first two apart.
     */
    companion object {
        const val REQUEST_LISTING_DETAILS = 7
        const val REQUEST_MENU_SCREEN = 8
        const val REQUEST_LOCATION_PERMISSION = 9
    }
}
