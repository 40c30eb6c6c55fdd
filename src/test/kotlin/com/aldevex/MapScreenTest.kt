package com.aldevex

import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.aldevex.activities.ListingDetailsActivity
import com.aldevex.activities.MapActivity
import com.aldevex.adapters.PropertyRecyclerAdapter
import com.aldevex.search.HomeAnnotation
import com.aldevex.util.SortUtil
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** The main screen from the app's start: the search for the current criteria fills the list (and the map's markers). */
@RunWith(RobolectricTestRunner::class)
class MapScreenTest {
    @Test
    fun theMapScreenListsTheListingsOfTheCurrentCriteria() {
        StandInServer.start()
        val activity = AppStart.launch<MapActivity>()
        AppStart.runStartedServices()
        AppStart.reportMapReady(activity)
        // Returns as soon as the list holds any rows, so the region's search has answered.
        val adapter = awaitListings(activity)

        // every listing in the region, less the contingent ones, which the criteria don't ask for
        val expected = JsonParser.parseString(File("stubs/server/data/listings.json").readText()).asJsonArray
            .map { it.asJsonObject }.filter { it["status"].asString != "Contingent" }.map { it["mls"].asString }
        // Compared sorted, so only which listings appear counts, not their order.
        assertEquals(expected.sorted(), adapter.annotations.map { it.mls }.sorted())

        // the sort dialog's "Price (Low to High)" re-sorts the list
        SortUtil.showSortMenu(activity, null)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        val prices = { adapter.annotations.map { it.price } }
        // The re-sort can land after more main-looper work: up to 100 rounds of idling and 50 ms,
        // about 5 s, before the assertions.
        repeat(100) { if (prices() != prices().sorted()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) } }
        assertEquals(prices().sorted(), prices())
        // Sorting must keep every listing, not just put the remaining ones in order.
        assertEquals(expected.size, prices().size)

        // a tap on the first row (below the sort header) selects and opens that listing
        val first = adapter.annotations[0]
        // annotations[0] sits at adapter position 1, one past the header.
        adapter.onItemClick(null, 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(first, adapter.selectedItem)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(ListingDetailsActivity::class.java.name, opened.component?.className)
        assertEquals(first.mls, opened.getParcelableExtra<HomeAnnotation>("com.aldevex.ANNOTATION")?.mls)
    }

    /**
     * Polls up to 400 times with 50 ms sleeps, about 20 s; an adapter still empty is returned
     * anyway, so the caller's assertion reports the mismatch.
     */
    private fun awaitListings(activity: MapActivity): PropertyRecyclerAdapter {
        val adapter = activity.listFragment!!.requireView().findViewById<RecyclerView>(ViewIds.propertyList).adapter as PropertyRecyclerAdapter
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (adapter.annotations.isNotEmpty()) return adapter
            Thread.sleep(50)
        }
        return adapter
    }
}
