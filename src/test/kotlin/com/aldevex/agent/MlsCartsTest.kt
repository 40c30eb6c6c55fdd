/*
 * Opens the MLS carts dialog from the contact menu and signs in to the MLS. It checks the carts
 * list in adapter order, then taps the first cart and compares the map screen's listings by sorted
 * property id. The dialog is looked up right after the menu tap, so it must be attached by the
 * time the tap returns.
 */
package com.aldevex.agent

import android.widget.ListView
import com.aldevex.AppStart
import com.aldevex.R
import com.aldevex.StandInServer
import com.aldevex.apis.MraCartInfo
import com.aldevex.fragments.MlsCartsDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The signed-in agent's MLS carts, from the contact menu; a cart's listings show on the map screen. */
@RunWith(RobolectricTestRunner::class)
class MlsCartsTest {
    @Test
    fun theCartsListAndACartsListingsShowOnTheMapScreen() {
        StandInServer.start()
        AgentTools.useAgentBrand()
        val map = AgentTools.launchSignedIn()
        AgentTools.tapContactMenu(map, R.id.menuMlsCartsButton)
        val carts = map.supportFragmentManager.findFragmentByTag(MlsCartsDialogFragment.TAG)!!
        AgentTools.mlsLogin(map)
        // This is a lambda, so each use finds the ListView afresh instead of keeping one found
        // before the carts loaded.
        val list = { AgentTools.find<ListView>(carts, android.R.id.list) }
        AppStart.runMainLooperUntil { list().adapter.count > 0 }
        val names = (0 until list().adapter.count).map { (list().adapter.getItem(it) as MraCartInfo).value }
        // "View Contact Carts" is an item of the same list, shown after the two carts.
        assertEquals(listOf("Single-Family", "Multi-Family", "View Contact Carts"), names)

        // Position 0 is "Single-Family"; the row view built by getView stands in for the tapped
        // row.
        list().performItemClick(list().adapter.getView(0, null, list()), 0, 0)
        AppStart.runMainLooperUntil { AgentTools.listed(map).isNotEmpty() }
        // Sorting makes the check independent of the order the map lists them in.
        assertEquals(listOf("16401001", "16401005", "16401012", "27702001"), AgentTools.listed(map).map { it.propertyUid }.sorted())
    }
}
