package com.aldevex

import com.aldevex.config.BrandConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Android starts the app through the manifest's Application: BaseApplication.onCreate. */
@RunWith(RobolectricTestRunner::class)
class ApplicationStartTest {
    @Test
    fun onCreateLoadsTheBrandBuildsTheGraphAndRestoresTheFilter() {
        // Robolectric builds the manifest's Application before the test runs, so
        // BaseApplication.onCreate has already run here.
        val app = RuntimeEnvironment.getApplication()
        assertTrue("application class: ${app.javaClass}", app is BaseApplication)
        app as BaseApplication
        assertEquals("http://localhost:8765/listings/search", BrandConfig.getInstance().getString("mraListingUrl"))
        assertNotNull(app.hsAnalytics)
        assertNotNull(app.getFilterCriteria())

        // the filter is kept across launches: saved to the preferences, restored at the next start
        val criteria = FilterCriteria().apply { mlsNumber = "MLS-1234" }
        app.setFilterCriteria(criteria)
        // Saving and restoring go through the companion, so the filter just set on the app is the
        // one written to the preferences and read back.
        BaseApplication.saveFilterCriteria()
        assertEquals("MLS-1234", BaseApplication.restoreFilterCriteria().mlsNumber)
    }
}
