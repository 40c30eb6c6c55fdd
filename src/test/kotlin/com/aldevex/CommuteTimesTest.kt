package com.aldevex

import android.Manifest
import android.content.Context
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.aldevex.ListingDetailsTest.Companion.clickText
import com.aldevex.ListingDetailsTest.Companion.open
import com.aldevex.ListingDetailsTest.Companion.waitFor
import com.aldevex.activities.ListingDetailsActionActivity
import com.aldevex.commute.CommuteTimeManager
import com.aldevex.commute.models.CommuteTime
import com.aldevex.events.CommuteTimeEvent
import com.aldevex.events.EventBusHelper
import com.aldevex.fragments.CommuteTimeFragment
import com.aldevex.fragments.FragmentTransactions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Locale

/**
 * Commute destinations added from a listing's details, their drive areas requested as the map requests them, and the
 * travel times on the listing: from the device's location in the header, to each destination in the commute widget.
 * Google's geocoder host can't be reached here: its answers are handed to the fragment as GeocodeTask hands them.
 */
@RunWith(RobolectricTestRunner::class)
class CommuteTimesTest {
    private val applied = mutableListOf<CommuteTime>()

    @Suppress("unused") fun onEvent(event: CommuteTimeEvent) {
        if (event.state == CommuteTimeEvent.State.Apply) applied += event.times
    }

    @After
    fun unregister() = EventBusHelper.unregister(this)

    private fun address(lat: Double, lng: Double) = Address(Locale.US).apply { latitude = lat; longitude = lng }

    private fun addDestination(fragment: CommuteTimeFragment, name: String, where: String, found: List<Address>) {
        val view = fragment.requireView()
        view.findViewById<View>(ViewIds.COMMUTE_ADD_BUTTON).performClick()
        view.findViewById<EditText>(ViewIds.COMMUTE_NAME_INPUT).setText(name)
        view.findViewById<EditText>(ViewIds.COMMUTE_FIND_INPUT).setText(where)
        fragment.onGeocoded(found)
    }

    @Test
    fun destinationsGetDriveAreasAndTheListingShowsItsTravelTimes() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val here = Location(LocationManager.GPS_PROVIDER).apply { latitude = 44.9778; longitude = -93.2650; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(here)
        EventBusHelper.register(this)

        val details = open("6401001")
        val header = details.findViewById<TextView>(ViewIds.headerCommuteTime)
        waitFor { header.text.isNotEmpty() }
        assertEquals(details.getString(R.string.commuteDriveTimeFormat).format(12), header.text.toString())

        clickText(details, "Add a commute")
        val action = Robolectric.buildActivity(ListingDetailsActionActivity::class.java, shadowOf(details).nextStartedActivity).setup().get()
        val picker = action.supportFragmentManager.fragments.filterIsInstance<CommuteTimeFragment>().single()
        addDestination(picker, "Work", "1 Nowhere Lane", emptyList())
        waitFor { ShadowDialog.getLatestDialog() != null }
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text
        assertTrue(message.startsWith("We weren't able to find that location"))
        ShadowDialog.getLatestDialog().dismiss()
        assertEquals(0, CommuteTimeManager.getInstance().getTimes().size)
        addDestination(picker, "Work", "Nicollet Mall, Minneapolis", listOf(address(44.9760, -93.2700)))
        addDestination(picker, "Campus", "University of Minnesota", listOf(address(44.9740, -93.2277)))
        assertEquals(listOf("Work", "Campus"), CommuteTimeManager.getInstance().getTimes().map { it.name })

        // the map's commute dialog: switching a destination on requests its area (drive-time or Walk Score), which the map draws on Apply
        val mapDialog = CommuteTimeFragment()
        FragmentTransactions.showDialog(details.supportFragmentManager, mapDialog)
        waitFor { mapDialog.dialog?.findViewById<RecyclerView>(ViewIds.COMMUTE_RECYCLER_VIEW) != null }
        val rows = mapDialog.dialog!!.findViewById<RecyclerView>(ViewIds.COMMUTE_RECYCLER_VIEW)
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rows.layout(0, 0, 1080, 1920)
        rows.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(ViewIds.commute_walk).performClick() // Campus: on foot, Walk Score
        for (i in 0..1) rows.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<View>(ViewIds.commute_tri_state_toggle).performClick()
        waitFor { applied.size == 2 }
        assertTrue(applied.all { it.polygons!!.single().points.size > 20 })

        val again = open("6401001")
        waitFor { ListingDetailsTest.viewWithText(again.window.decorView, "Add a commute") == null && textsStartingWith(again, "Campus").any { it.contains("min") } }
    }

    private fun textsStartingWith(activity: android.app.Activity, prefix: String): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (v is TextView && v.text.startsWith(prefix)) out += v.text.toString()
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }
}
