/*
 * Launches the map screen and taps the navigation entries one after another, checking that each
 * either starts its activity or leaves the start drawer open or closed. The local tap helper lets
 * a second of simulated main-looper time pass and then calls computeScroll to finish the drawer's
 * slide. nextScreen pops the next started intent from the shadow, so each check reads the intent
 * of the tap just before it.
 */
package com.aldevex

import android.os.Looper
import android.view.Gravity
import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import com.aldevex.activities.ChatContainerActivity
import com.aldevex.activities.HomeSpotterActivity
import com.aldevex.activities.MapActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Each entry of the main screen's navigation menu opens its screen. */
@RunWith(RobolectricTestRunner::class)
class NavigationMenuTest {
    @Test
    fun eachNavigationEntryOpensItsScreen() {
        StandInServer.start()
        val activity = AppStart.launch<MapActivity>()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        fun tap(id: Int) {
            activity.findViewById<View>(id).performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            drawer.computeScroll() // the frame Android draws once the drawer's slide is over
        }
        fun nextScreen() = shadowOf(activity).nextStartedActivity?.component?.className

        // Chat and the home-spotter entry each start a separate activity.
        tap(ViewIds.navChat)
        assertEquals(ChatContainerActivity::class.java.name, nextScreen())
        tap(ViewIds.navHomeSpotter)
        assertEquals(HomeSpotterActivity::class.java.name, nextScreen())
        // More starts nothing; it opens the start drawer with the contact menu.
        tap(ViewIds.navMore)
        assertTrue(drawer.isDrawerVisible(Gravity.START)) // the contact menu
        // Map closes that drawer.
        tap(ViewIds.navMap)
        assertFalse(drawer.isDrawerVisible(Gravity.START))
        // The consumer's Saved entry opens the start drawer again.
        tap(ViewIds.navSavedConsumer)
        assertTrue(drawer.isDrawerVisible(Gravity.START))
    }
}
