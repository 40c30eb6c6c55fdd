package com.aldevex

import com.aldevex.fragments.FragmentTransactions
import com.aldevex.fragments.SearchCriteriaFragment

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.Gravity
import android.widget.EditText
import android.widget.ListView
import androidx.drawerlayout.widget.DrawerLayout
import com.aldevex.apis.MraSearchItem
import com.aldevex.events.EventBusHelper
import com.aldevex.search.Coordinate
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.aldevex.activities.MapActivity
import com.aldevex.adapters.PropertyRecyclerAdapter
import com.aldevex.search.HomeAnnotation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The filter drawer of the main screen (SearchCriteriaFragment in MapActivity) against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class FilterDrawerTest {
    private lateinit var activity: MapActivity

    /**
     * Runs the main looper's tasks that fall due in the next 250 ms of Robolectric's clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250))

    /**
     * Up to 200 rounds of idling plus a 25 ms real sleep, which adds up to 5 seconds of sleep and
     * 50 seconds of looper time, before it fails with the name of what was awaited.
     */
    private fun waitUntil(what: String, condition: () -> Boolean) {
        repeat(200) {
            idle()
            if (condition()) return
            Thread.sleep(25)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** The main screen from the launcher, on the list of the search box's "Addresses with “Ave”" (a list search). */
    private fun startMapScreen(): SearchCriteriaFragment {
        StandInServer.start()
        activity = AppStart.launch()
        // The drawer's fragment is found by its TAG and must exist once the activity is launched.
        val filter: SearchCriteriaFragment = FragmentTransactions.findFragmentByTag(activity.supportFragmentManager, SearchCriteriaFragment.TAG)!!
        choose(suggest(filter, "Ave"), "Addresses with \u201cAve\u201d")
        return filter
    }

    /**
     * Read fresh on each call from the property RecyclerView's adapter.
     */
    private fun listings(): List<HomeAnnotation>? =
        (activity.findViewById<RecyclerView>(ViewIds.propertyList).adapter as PropertyRecyclerAdapter).annotations

    /** Runs the drawer's search and waits for the list to change from [before]. */
    private fun search(filter: SearchCriteriaFragment, before: List<HomeAnnotation>?): List<HomeAnnotation> {
        filter.requireView().findViewById<View>(ViewIds.search_button).findViewById<View>(ViewIds.progressButtonView).performClick()
        // The new list must be non-empty and differ from before, so a search that returns the same
        // listings times out here.
        waitUntil("new results") { listings().let { !it.isNullOrEmpty() && it != before } }
        return listings()!!.toList()
    }

    private fun clickRow(filter: SearchCriteriaFragment, label: String) {
        val sections = filter.requireView().findViewById<ViewGroup>(ViewIds.search_sections_container)
        // Collects every ListView under the sections container, depth first, since the rows sit in
        // nested section lists.
        fun rowLists(v: View): List<ListView> = if (v is ListView) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { rowLists(v.getChildAt(it)) } else emptyList()
        for (list in rowLists(sections)) for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            // Matches the row's label exactly; only rows the ListView has laid out as children are
            // searched.
            if (row.findViewById<TextView>(com.aldevex.R.id.search_row_label).text == label) {
                list.performItemClick(row, i, i.toLong())
                idle()
                return
            }
        }
        throw AssertionError("no row $label")
    }

    private fun rowValue(filter: SearchCriteriaFragment, label: String): CharSequence {
        val rows = filter.requireView().findViewById<ViewGroup>(ViewIds.search_sections_container)
        val all = ArrayList<View>().also { rows.findViewsWithText(it, label, View.FIND_VIEWS_WITH_TEXT) }
        // The label must appear in exactly one view, since single() throws otherwise; the value is
        // the search_row_value view under the label's parent.
        return ((all.single().parent as ViewGroup).findViewById<TextView>(ViewIds.search_row_value)).text
    }

    @Test
    fun optionsAndPriceRangeNarrowTheListings() {
        val filter = startMapScreen()
        waitUntil("first results") { !listings().isNullOrEmpty() }
        val all = listings()!!.toList()

        // Property Type: Single Family only
        clickRow(filter, "Property Type")
        val types = ShadowDialog.getLatestDialog() as AlertDialog
        val options = types.findViewById<ListView>(ViewIds.optionListView)
        // The option is found by its adapter item's text; performItemClick needs a row view, so
        // getView makes one.
        val singleFamily = (0 until options.count).first { options.adapter.getItem(it)?.toString() == "Single Family" }
        options.performItemClick(options.adapter.getView(singleFamily, null, options), singleFamily, singleFamily.toLong())
        types.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("Single Family", rowValue(filter, "Property Type"))
        val houses = search(filter, all)
        assertTrue(houses.isNotEmpty() && houses.size < all.size)
        // Listings of the chosen type carry the property type value "1".
        assertTrue(houses.all { it.propertyType?.value == "1" })

        // Price: $500,000 and up
        clickRow(filter, "Price")
        val prices = ShadowDialog.getLatestDialog() as AlertDialog
        val min = prices.findViewById<Spinner>(ViewIds.minSpinner)
        // The minimum spinner is set to the first entry containing "500,000"; the maximum is left
        // as it is.
        min.setSelection((0 until min.count).first { min.adapter.getItem(it).toString().contains("500,000") })
        prices.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val dearer = search(filter, houses)
        assertTrue(dearer.isNotEmpty() && dearer.size < houses.size)
        // Both filters must hold together: every listing costs at least 500000 and is still of
        // type "1".
        assertTrue(dearer.all { it.price >= 500000 && it.propertyType?.value == "1" })
    }
    /** The search box's suggestions for the typed text; waits until the server answered. */
    private fun suggest(filter: SearchCriteriaFragment, text: String): ListView {
        val box = filter.requireView().findViewById<ViewGroup>(ViewIds.search_edit_text)
        val edit = (0 until box.childCount).map { box.getChildAt(it) }.filterIsInstance<EditText>().single()
        edit.requestFocus()
        edit.setText(text)
        val list = filter.requireView().findViewById<ListView>(ViewIds.search_suggestion_list)
        // Waits until some suggestion's text without HTML contains the typed text, ignoring case.
        waitUntil("suggestions for $text") { (0 until list.adapter.count).any { (list.adapter.getItem(it) as MraSearchItem).displayStringNoHtml.contains(text, true) } }
        return list
    }

    private fun choose(list: ListView, display: String) {
        // Needs an exact match of the display text; first() throws NoSuchElementException if no
        // suggestion matches.
        val i = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MraSearchItem).displayStringNoHtml == display }
        list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
        idle()
    }

    /**
     * Called through the event bus while the test is registered; it collects each search's
     * criteria, which may be null.
     */
    @Suppress("unused") fun onEvent(event: SearchCriteriaFragment.SearchEvent) { searched += event.criteria }
    private val searched = mutableListOf<FilterCriteria?>()

    @Test
    fun theSearchBoxSuggestsListingsPlacesAndAreas() {
        StandInServer.start()
        activity = AppStart.launch()
        val filter: SearchCriteriaFragment = FragmentTransactions.findFragmentByTag(activity.supportFragmentManager, SearchCriteriaFragment.TAG)!!
        // the user swipes the filter drawer open: the suggestions show while the search box has the focus
        activity.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(Gravity.END, false)
        // The drawer was opened without animation (false), so it is already open when the
        // suggestions are checked.
        idle()
        var list = suggest(filter, "Ave")
        assertEquals(View.VISIBLE, list.visibility)
        assertTrue(list.adapter.count > 1)
        choose(list, "2901 Hennepin Ave #504, Minneapolis, MN 55408")
        // Choosing a listing's address must leave only that listing, 6401002, in the list.
        waitUntil("the listing") { listings()?.map { it.mls } == listOf("6401002") }

        // a street address is geocoded (Google's API at mraGoogleGeocodeUrl) and the map centered on it
        EventBusHelper.register(this)
        list = suggest(filter, "4730 Girard Ave S, Minneapolis")
        choose(list, "Go to \u201c4730 Girard Ave S, Minneapolis\u201d")
        // Waits for a search event that has a map center, then checks the last such center against
        // the expected coordinates.
        waitUntil("the geocoded address") { searched.any { it?.mapCenter != null } }
        assertEquals(Coordinate(44.91892, -93.29453), searched.last { it?.mapCenter != null }!!.mapCenter)
        // Unregistered before the area step, so the later searches are not collected.
        EventBusHelper.unregister(this)

        // an area's boundary is downloaded (BoundaryTask), then the search finds the listings inside it
        list = suggest(filter, "Uptown")
        choose(list, "Uptown")
        // The boundary has arrived once the drawer's criteria hold a polygon, and only then is the
        // search run.
        waitUntil("the boundary") { filter.criteria.hasMapPolygons() }
        // The addresses are sorted so the check does not depend on the list's order.
        assertEquals(listOf("2901 Hennepin Ave #504", "3517 Bryant Ave S"), search(filter, listings()).map { it.address }.sorted())
    }
}
