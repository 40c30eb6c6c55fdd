package com.aldevex

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.Gravity
import androidx.drawerlayout.widget.DrawerLayout
import com.aldevex.activities.DeepLinkHandlerActivity
import com.aldevex.activities.ListingDetailsActivity
import com.aldevex.activities.MapActivity
import com.aldevex.search.HomeAnnotation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** A link opens the app at its target: a homespotter:// link through the main screen, a listing's share link at its details. */
@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    /** A link tapped in another app: Android resolves it to DeepLinkHandlerActivity and starts that. */
    private fun tapLink(uri: String): DeepLinkHandlerActivity {
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE)
        // Resolving through the package manager checks the manifest's intent filter, not just the
        // class.
        val handler = RuntimeEnvironment.getApplication().packageManager.resolveActivity(view, 0)!!.activityInfo.name
        assertEquals(DeepLinkHandlerActivity::class.java.name, handler)
        return Robolectric.buildActivity(DeepLinkHandlerActivity::class.java, view).setup().get()
    }

    @Test
    fun aMenuLinkOpensTheMainScreenWithItsMenu() {
        StandInServer.start()
        val link = tapLink("homespotter://menu")
        // The handler relaunches the app's start activity and finishes itself.
        val relaunch = shadowOf(link).nextStartedActivity
        assertEquals(AppStart.launchIntent().component, relaunch.component)
        assertTrue(link.isFinishing)

        val activity = AppStart.launch<MapActivity>()
        // One second of looper time lets the drawer's opening slide run to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.computeScroll() // the frame Android draws once the drawer's slide is over
        assertTrue(drawer.isDrawerVisible(Gravity.START))
    }

    @Test
    fun aListingsShareLinkOpensItsDetails() {
        StandInServer.start()
        // the link shared for listing 6401001 (its "eu" link, which ListingUtils shares), tapped in a mail
        val link = tapLink("http://localhost:8765/l/1/6401001")
        // The details start only after a step that runs later, so the looper runs until an intent
        // is queued. peek leaves it for the next line.
        AppStart.runMainLooperUntil { shadowOf(link).peekNextStartedActivity() != null }
        val details = shadowOf(link).nextStartedActivity
        assertEquals(ListingDetailsActivity::class.java.name, details.component?.className)
        assertEquals("6401001", details.getParcelableExtra<HomeAnnotation>("com.aldevex.ANNOTATION")?.mls)
        assertTrue(link.isFinishing)
    }
}
