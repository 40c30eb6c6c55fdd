package com.mopub.mobileads

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import com.aldevex.AppStart
import com.aldevex.StandInServer
import com.aldevex.ViewIds
import com.aldevex.activities.MapActivity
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
 * The map screen's partner banner: MoPub (com.mopub:mopub-sdk 5.10) loads the custom event its ad server names for
 * the ad unit with the local extras HsMapActivity sets, and shows the view the event reports loaded.
 *
 * The launcher's own HsMapActivity.loadBannerAd can't reach MoPub's ad server here, so the test starts one step later:
 * loadBannerAd asks for an ad only when the brand has an ad unit (moPubAdUnitId is empty), the user's role is
 * "listHubMember" and Google's map reports a visible region during onCreate (the map never exists under Robolectric,
 * and getMapAsync reports after onCreate on a device too); MoPub 5.x sends no ad request before MoPub.initializeSdk,
 * which the app never calls (MultiAdRequest clears the URL); and the ad server's host is fixed in the SDK
 * (Constants.HOST). So the test hands the launcher's MoPubView (ViewIds.adView) the ad server's answer, the partner
 * custom event's class name, where MoPub's AdViewController hands it (MoPubView.loadCustomEvent): MoPub's own
 * CustomEventBannerAdapter creates HomeSpotterBannerCustomEvent, loads it and shows its banner in the map screen.
 */
@RunWith(RobolectricTestRunner::class)
class HomeSpotterBannerTest {
    /**
     * The activity is lazy, so it is built only in tests that call load, after the server has
     * started.
     */
    private val activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }
    private val loaded = mutableListOf<View>()
    private val failed = mutableListOf<MoPubErrorCode>()

    /**
     * This listener records each load and failure. The other callbacks are not checked.
     */
    private val mopub = object : CustomEventBanner.CustomEventBannerListener {
        override fun onBannerLoaded(bannerView: View) { loaded += bannerView }
        override fun onBannerFailed(errorCode: MoPubErrorCode) { failed += errorCode }
        override fun onBannerClicked() {}
        override fun onBannerExpanded() {}
        override fun onBannerCollapsed() {}
        override fun onBannerImpression() {}
        override fun onLeaveApplication() {}
    }

    /**
     * The custom event is called directly, without a MoPubView. The outcome arrives through the
     * listener above.
     */
    private fun load(mapCenter: Coordinate, location: Coordinate) {
        StandInServer.start()
        val extras = mutableMapOf<String, Any>(
            HomeSpotterBannerCustomEvent.KEY_CURRENT_MAP_COORDINATES to mapCenter,
            HomeSpotterBannerCustomEvent.KEY_CURRENT_LOCATION to location)
        HomeSpotterBannerCustomEvent().loadBanner(activity, mopub, extras, mutableMapOf())
        // There are up to 500 passes of 50 ms looper time and a 20 ms sleep. The first load or
        // failure ends the wait.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) // Picasso's dispatcher batches on the clock
            if (loaded.isNotEmpty() || failed.isNotEmpty()) return
            Thread.sleep(20)
        }
        fail("the banner neither loaded nor failed")
    }

    @Test
    fun theMapScreensBannerShowsThePartnerOfTheVisibleAreaAndAClickOpensIt() {
        StandInServer.start()
        val map = AppStart.launch<MapActivity>()
        val banner = map.findViewById<MoPubView>(ViewIds.adView)
        // HsMapActivity.loadBannerAd's local extras: Saint Paul on the map, the user in Uptown
        banner.localExtras = mapOf(
            HomeSpotterBannerCustomEvent.KEY_CURRENT_MAP_COORDINATES to Coordinate(44.9440, -93.1500),
            HomeSpotterBannerCustomEvent.KEY_CURRENT_LOCATION to Coordinate(44.9440, -93.2940))
        // The local extras set above reach the event. The server extras are empty.
        banner.loadCustomEvent(HomeSpotterBannerCustomEvent::class.java.name, emptyMap())
        val end = System.currentTimeMillis() + 10_000
        while (banner.childCount == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) // Picasso's dispatcher batches on the clock
            Thread.sleep(20)
        }
        banner.getChildAt(0).performClick()
        // Started activities are skipped until the first ACTION_VIEW, which is the banner's click
        // target.
        val target = generateSequence { shadowOf(map).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        assertEquals("https://capitol-title.example/closing", target.dataString)
    }

    @Test
    fun anAreaNoPartnerBoughtIsNoFill() {
        load(mapCenter = Coordinate(46.7867, -92.1005), location = Coordinate(46.7867, -92.1005)) // Duluth
        // Comparing the whole list also shows the event failed exactly once.
        assertEquals(listOf(MoPubErrorCode.NETWORK_NO_FILL), failed)
    }
}
