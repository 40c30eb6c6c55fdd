package com.aldevex

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.aldevex.ListingDetailsTest.Companion.waitFor
import com.aldevex.activities.ListingDetailsActivity
import com.aldevex.activities.MapActivity
import com.aldevex.adapters.PropertyRecyclerAdapter
import com.aldevex.commute.CommuteTimeManager
import com.aldevex.commute.models.CommuteTime
import com.aldevex.fragments.CommuteTimeFragment
import com.aldevex.maps.googlev2.GoogleV2MapFragment
import com.aldevex.search.Coordinate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.net.HttpURLConnection
import java.net.URL

/**
 * Commute destinations added from the map's commute button, typed as addresses that the app's GeocodeTask sends to
 * the (stand-in) Google geocoder; their drive and walk areas requested and drawn through the map code when the
 * dialog closes; each listing opened from the map's list shows its own travel time to each destination.
 */
@RunWith(RobolectricTestRunner::class)
class CommuteTimesTest {
    private fun add(dialog: CommuteTimeFragment, name: String, where: String) {
        // The dialog's views are reached through its window's decor view.
        val view = dialog.requireDialog().window!!.decorView
        view.findViewById<View>(ViewIds.COMMUTE_ADD_BUTTON).performClick()
        view.findViewById<EditText>(ViewIds.COMMUTE_NAME_INPUT).setText(name)
        view.findViewById<EditText>(ViewIds.COMMUTE_FIND_INPUT).setText(where)
        // The find button is a ProgressButton whose click listener sits on its inner view.
        view.findViewById<View>(ViewIds.COMMUTE_FIND_BUTTON).findViewById<View>(ViewIds.progressButtonView).performClick()
    }

    @Test
    fun destinationsAddedOnTheMapAreDrawnAndTheListingShowsTravelTimes() {
        StandInServer.start()
        val activity = AppStart.launch<MapActivity>()
        AppStart.runStartedServices()
        AppStart.reportMapReady(activity)
        // Read once and checked after each add, so this is the manager's live list, which grows as
        // destinations are found.
        val times = CommuteTimeManager.getInstance().getTimes()

        activity.mapFragment!!.requireView().findViewById<View>(ViewIds.commuteTimeButton).performClick()
        AppStart.runMainLooperUntil { activity.supportFragmentManager.fragments.any { it is CommuteTimeFragment } }
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<CommuteTimeFragment>().single()
        add(dialog, "Work", "1 Nowhere Lane")
        // Ends when an alert other than the commute dialog is the latest: the geocoder's not-found
        // message.
        AppStart.runMainLooperUntil { ShadowAlertDialog.getLatestAlertDialog() !== dialog.dialog }
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.startsWith("We weren't able to find that location"))
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        // A place that is not found adds no destination.
        assertEquals(0, times.size)
        add(dialog, "Work", "815 Washington Ave N, Minneapolis")
        AppStart.runMainLooperUntil { times.size == 1 }
        add(dialog, "Gym", "Uptown")
        AppStart.runMainLooperUntil { times.size == 2 }
        // The stored address is the geocoder's formatted one, not the text typed.
        assertEquals(listOf("815 Washington Ave N #312, Minneapolis, MN 55401, USA", "Uptown, Minneapolis, MN, USA"), times.map { it.address })

        // the second goes on foot (Walk Score); closing the dialog requests both areas, which the map draws
        val rows = dialog.requireDialog().findViewById<RecyclerView>(ViewIds.COMMUTE_RECYCLER_VIEW)
        // The list is measured and laid out by hand at 1080×1920 so that it creates the view
        // holders findViewHolderForAdapterPosition returns.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rows.layout(0, 0, 1080, 1920)
        rows.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(ViewIds.commute_walk).performClick()
        dialog.requireDialog().findViewById<View>(ViewIds.COMMUTE_CLOSE_BUTTON).performClick()
        // tagPolygons is private; reflection reads the areas the map fragment drew, keyed by
        // commute id.
        val drawn = GoogleV2MapFragment::class.java.getDeclaredField("tagPolygons").apply { isAccessible = true }
        AppStart.runMainLooperUntil { (drawn.get(activity.mapFragment) as Map<*, *>).size == 2 }
        assertEquals(times.map { it.getId() }.toSet(), (drawn.get(activity.mapFragment) as Map<*, *>).keys)
        // Each destination ends with exactly one area of more than 20 points.
        assertTrue(times.all { it.polygons!!.single().points.size > 20 })

        // a listing from the map's list: its commute widget shows the travel time to each destination
        val list = activity.listFragment!!.requireView().findViewById<RecyclerView>(ViewIds.propertyList).adapter as PropertyRecyclerAdapter
        // The listings arrive from the server after the map is ready; opening one earlier would
        // find no item.
        AppStart.runMainLooperUntil { list.annotations.isNotEmpty() }
        val details = open(activity, list, 1)
        val expected = listOf(Regex("Work: \\d+ min \\(Drive\\)"), Regex("Gym: \\d+ min \\(Walk\\)"))
        waitFor { expected.all { row -> texts(details.window.decorView).any { row.matches(it) } } }

        // a second listing, at another distance from Work, shows its own travel time, not the first listing's
        val first = texts(details.window.decorView).first { expected[0].matches(it) }
        val own = "Work: ${driveMinutes(list.getItem(2).coordinate, times[0])} min (Drive)"
        // The two must differ; otherwise finding own on the second screen could just be the first
        // listing's value.
        assertNotEquals(first, own)
        val second = open(activity, list, 2)
        waitFor { texts(second.window.decorView).contains(own) }
    }

    private fun open(activity: MapActivity, list: PropertyRecyclerAdapter, position: Int): ListingDetailsActivity {
        // onItemClick only starts an intent. Other queued intents are skipped until the details
        // one, which the activity is then built from.
        list.onItemClick(null, position)
        return Robolectric.buildActivity(ListingDetailsActivity::class.java,
            generateSequence { shadowOf(activity).nextStartedActivity }.first { it.component?.className == ListingDetailsActivity::class.java.name }).setup().get()
    }

    /** the stand-in's drive time from a listing to a destination, asked as the app asks it */
    private fun driveMinutes(from: Coordinate, to: CommuteTime): String {
        val c = URL("https://localhost:8765/commute/route").openConnection() as HttpURLConnection
        c.doOutput = true
        c.outputStream.use { it.write("""{"origin":"${from.latitude},${from.longitude}","destination":"${to.latitude},${to.longitude}"}""".toByteArray()) }
        // Takes the first travelTime number in the JSON answer; the !! fails the test if there is
        // none.
        return Regex("\"travelTime\":\\s*(\\d+)").find(c.inputStream.reader().readText())!!.groupValues[1]
    }

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is android.view.ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
