package com.aldevex

import android.content.Intent
import com.aldevex.events.EventBusHelper
import com.aldevex.events.IdDistanceEvent
import com.aldevex.search.CoordinateRegionMinMax
import com.aldevex.search.HomeAnnotation
import com.aldevex.search.OptionItem
import com.aldevex.search.PropertyField
import com.aldevex.search.RangeValue
import com.aldevex.search.SearchCriteriaFactory
import com.aldevex.search.SearchListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.concurrent.thread

/** Listing searches through the app's SearchService, on the stand-in server and in the offline index. */
@RunWith(RobolectricTestRunner::class)
class ListingSearchTest {
    /**
     * The same service object the app uses, so setting a listener here replaces the listener that
     * service had.
     */
    private val searchService = BaseApplication.searchService // the app-wide service, as MapActivity holds it
    private val completed = mutableListOf<List<HomeAnnotation>>()
    private val statuses = mutableListOf<Int>()

    private val listener = object : SearchListener {
        override fun onSearchStarted(criteria: FilterCriteria) {}
        // Returns the results unchanged, so this listener filters nothing out.
        override fun onFilterResults(criteria: FilterCriteria, data: List<HomeAnnotation>, totalResults: Int) = data
        override fun onSearchComplete(criteria: FilterCriteria, data: List<HomeAnnotation>, totalResults: Int) { completed += data }
        override fun onSearchError(criteria: FilterCriteria, error: Exception) = fail("search error: $error")
        override fun onSearchFinished(criteria: FilterCriteria) = fail("search ended without results")
    }

    /**
     * Called only through the event-bus registration in start, hence the suppression.
     */
    @Suppress("unused") fun onEvent(event: IdDistanceEvent) { statuses += event.id }

    @Before
    fun start() {
        StandInServer.start()
        searchService.setListener(listener)
        EventBusHelper.register(this)
    }

    @After
    fun stop() = EventBusHelper.unregister(this)


    private fun search(criteria: FilterCriteria): List<String> {
        // The count before this search, so repeated searches wait for their own result and not an
        // earlier one.
        val before = completed.size
        searchService.searchWithRefresh(criteria, true)
        AppStart.runMainLooperUntil { completed.size > before }
        return completed.last().map { it.address }
    }

    /**
     * A list search (not map mode) whose only criterion is a price upper bound, with the option's
     * label and value both set to the amount.
     */
    private fun priceUpTo(max: String) = FilterCriteria().apply {
        isMapSearchMode = false
        setRangeValue(PropertyField.PRICE.getName(), RangeValue(null, OptionItem(max, max)))
    }

    @Test
    fun aServerSearchReturnsTheListingsOfItsCriteria() {
        val cheap = search(priceUpTo("300000"))
        val dearer = search(priceUpTo("500000"))
        assertTrue(cheap.size > 1)
        // Raising the ceiling only widens the result: every cheaper listing is found again, and at
        // least one more.
        assertTrue(dearer.containsAll(cheap))
        assertTrue(dearer.size > cheap.size)
        assertTrue("3517 Bryant Ave S" in dearer && "3517 Bryant Ave S" !in cheap)
    }

    @Test
    fun theOfflineIndexIsUpdatedFromTheServerAndSearchedInTheMapRegion() {
        // The region as minimum and maximum coordinates.
        val inMinneapolis = FilterCriteria().apply { searchRegion = CoordinateRegionMinMax(44.90, -93.33, 45.00, -93.20) }
        // a saved index cut short (the app killed while saving) is dropped for the seed shipped in res/raw, which is empty
        RuntimeEnvironment.getApplication().openFileOutput("mradb", 0).use { it.write(byteArrayOf(0, 0, 0, 4, -1)) }
        assertEquals(emptyList<String>(), search(inMinneapolis))
        assertTrue(BaseApplication.database!!.isPrimaryLoaded)

        val intent = Intent(RuntimeEnvironment.getApplication(), PropertyDatabaseUpdateService::class.java)
        val service = Robolectric.buildService(PropertyDatabaseUpdateService::class.java, intent).create().get()
        // onHandleWork runs on its own thread, as it would off the main thread, and join waits for
        // the whole update.
        thread { service.onHandleWork(intent) }.join() // JobIntentService works on a background thread
        // The update reports its status over the event bus; the test waits for the status id 4.
        AppStart.runMainLooperUntil { 4 in statuses }

        val found = search(inMinneapolis)
        assertTrue(found.size > 1)
        assertTrue("3517 Bryant Ave S" in found)
        assertTrue("962 Summit Ave" !in found) // Saint Paul, east of the region
        // The updated index carries a serial number other than 0.
        assertNotEquals(0, BaseApplication.database!!.serialNumber)
    }

    @Test
    fun presetSearchesOfTheFactoryFindTheirListings() {
        // A saved search made from two listing ids, each an MLS number with a leading prefix
        // digit.
        val saved = SearchCriteriaFactory.createSavedSearchCriteria("Two listings", listOf("16401001", "27702003"))
        assertEquals(listOf("3517 Bryant Ave S", "4925 Sunnyside Rd").sorted(), search(saved).sorted())
    }
}
