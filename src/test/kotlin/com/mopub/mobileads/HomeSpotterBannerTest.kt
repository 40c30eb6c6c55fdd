package com.mopub.mobileads

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import com.aldevex.StandInServer
import com.aldevex.search.Coordinate
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The map screen's partner banner: MoPub (com.mopub:mopub-sdk) loads the custom event its ad unit names with the
 * local extras HsMapActivity sets, and shows the view the event reports loaded. Here the test is MoPub's
 * CustomEventBannerAdapter: it calls loadBanner and records what the event reports.
 */
@RunWith(RobolectricTestRunner::class)
class HomeSpotterBannerTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val loaded = mutableListOf<View>()
    private val failed = mutableListOf<MoPubErrorCode>()
    private var clicks = 0

    private val mopub = object : CustomEventBanner.CustomEventBannerListener {
        override fun onBannerLoaded(bannerView: View) { loaded += bannerView }
        override fun onBannerFailed(errorCode: MoPubErrorCode) { failed += errorCode }
        override fun onBannerClicked() { clicks++ }
        override fun onBannerExpanded() {}
        override fun onBannerCollapsed() {}
        override fun onBannerImpression() {}
        override fun onLeaveApplication() {}
    }

    private fun load(mapCenter: Coordinate, location: Coordinate) {
        StandInServer.start()
        val extras = mutableMapOf<String, Any>(
            HomeSpotterBannerCustomEvent.KEY_CURRENT_MAP_COORDINATES to mapCenter,
            HomeSpotterBannerCustomEvent.KEY_CURRENT_LOCATION to location)
        HomeSpotterBannerCustomEvent().loadBanner(activity, mopub, extras, mutableMapOf())
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) // Picasso's dispatcher batches on the clock
            if (loaded.isNotEmpty() || failed.isNotEmpty()) return
            Thread.sleep(20)
        }
        fail("the banner neither loaded nor failed")
    }

    @Test
    fun theBannerShowsThePartnerOfTheVisibleAreaAndAClickOpensIt() {
        load(mapCenter = Coordinate(44.9440, -93.1500), location = Coordinate(44.9440, -93.2940)) // Saint Paul on the map, the user in Uptown
        assertEquals(emptyList<MoPubErrorCode>(), failed)
        loaded.single().performClick()
        val target = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, target.action)
        assertEquals("https://capitol-title.example/closing", target.dataString)
        assertEquals(1, clicks)
    }

    @Test
    fun anAreaNoPartnerBoughtIsNoFill() {
        load(mapCenter = Coordinate(46.7867, -92.1005), location = Coordinate(46.7867, -92.1005)) // Duluth
        assertEquals(listOf(MoPubErrorCode.NETWORK_NO_FILL), failed)
    }
}
