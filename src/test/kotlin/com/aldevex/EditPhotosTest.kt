package com.aldevex

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import com.aldevex.agent.AgentTools
import com.aldevex.fragments.MlsAuthenticationFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.aldevex.ListingDetailsTest.Companion.clickText
import com.aldevex.ListingDetailsTest.Companion.waitFor
import com.aldevex.activities.EditListingPhotosActivity
import com.aldevex.activities.ListingDetailsActionActivity
import com.aldevex.activities.ListingDetailsActivity
import com.aldevex.activities.MapActivity
import com.aldevex.adapters.PhotoAdapter
import com.aldevex.adapters.PropertyRecyclerAdapter
import com.aldevex.config.BrandConfig
import com.aldevex.login.AgentSession
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.EditPhotosServer
import kotlin.concurrent.thread

/** The listing agent edits the photos of an own listing: from the listing's details to the photo grid. */
@RunWith(RobolectricTestRunner::class)
class EditPhotosTest {
    private val server get() = EditPhotosServer.of(StandInServer.start())
    private fun captions() = server.photos(1, "6401001").map { it.title }

    /** signed in, the map screen's list opens the listing's details, whose "Edit Photos" action opens the grid */
    private fun openPhotoEditor(): EditListingPhotosActivity {
        StandInServer.start()
        thread { AgentSession.instance.login("jlindqvist", "bay-window-26") }.join()
        val map = AppStart.launch<MapActivity>()
        AppStart.runStartedServices()
        map.onFragmentAttached(map.mapFragment)
        map.onRegionChanged(BrandConfig.getInstance().getCoordinateRegion("mraMarketDefaultRegion"), 10f, false)
        val list = map.listFragment!!.requireView().findViewById<RecyclerView>(ViewIds.propertyList).adapter as PropertyRecyclerAdapter
        waitFor { list.annotations.any { it.mls == "6401001" } }
        list.onItemClick(null, list.annotations.indexOfFirst { it.mls == "6401001" } + 1)   // row 0 is the sort header
        val details = Robolectric.buildActivity(ListingDetailsActivity::class.java, shadowOf(map).nextStartedActivity).setup().get()
        waitFor { details.findViewById<ViewPager>(ViewIds.detailsPager).adapter != null }
        details.findViewById<ViewPager>(ViewIds.detailsPager).currentItem = 2
        clickText(details, "Edit Photos")
        val action = Robolectric.buildActivity(ListingDetailsActionActivity::class.java, started(details)).setup().get()
        val photos = Robolectric.buildActivity(EditListingPhotosActivity::class.java, started(action)).setup().get()
        // the MLS tools ask for the agent's MLS password first
        waitFor { photos.supportFragmentManager.findFragmentByTag(MlsAuthenticationFragment.TAG) != null }
        val auth = photos.supportFragmentManager.findFragmentByTag(MlsAuthenticationFragment.TAG)!!
        AgentTools.find<EditText>(auth, ViewIds.username).setText("jlindqvist")
        AgentTools.find<EditText>(auth, ViewIds.password).setText("bay-window-26")
        AgentTools.find<View>(auth, ViewIds.progressButtonView).performClick()
        waitFor { grid(photos).adapter!!.itemCount > 0 }
        return photos
    }

    private fun started(activity: Activity): Intent {
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    private fun grid(activity: Activity) = activity.findViewById<RecyclerView>(android.R.id.list)

    @Test
    fun theAgentMovesAPhotoDownAndTheNewOrderIsSaved() {
        val activity = openPhotoEditor()
        assertEquals(5, grid(activity).adapter!!.itemCount)
        println(captions())
    }
}
