/*
 * Switches to an agent brand on the Matrix API, signs an agent in and opens a listing's details
 * through ListingDetailsTest's helpers. On this brand the favourite button opens a popup menu; its
 * "Save to Cart" item is invoked through the popup's listener, the MLS login is entered, and the
 * second of the two carts is picked. The server's carts then hold the listing under cart id "12",
 * and a toast confirms it.
 */
package com.aldevex

import android.view.View
import android.widget.ListView
import com.aldevex.ListingDetailsTest.Companion.open
import com.aldevex.ListingDetailsTest.Companion.waitFor
import com.aldevex.agent.AgentTools
import com.aldevex.fragments.MlsCartsDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import stubserver.ListingDetailsServer

/** An agent brand on the Matrix API: the details' save action puts the listing into the cart the agent picks. */
@RunWith(RobolectricTestRunner::class)
class SaveToCartTest {
    @Test
    fun theAgentSavesTheListingToTheCartTheyPick() {
        StandInServer.start()
        // The brand and the agent sign-in are set before open, which starts the app that reads
        // them.
        AgentTools.useMatrixAgentBrand()
        AppStart.signInAgent()

        val details = open("6401012")
        details.findViewById<View>(ViewIds.favoriteButton).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // single throws unless exactly one menu item has this title.
        val save = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.single { it.title == "Save to Cart" }
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(save)

        // the carts ask for the MLS login first
        AgentTools.mlsLogin(details)
        val fm = details.supportFragmentManager
        val carts = fm.findFragmentByTag(MlsCartsDialogFragment.TAG) as MlsCartsDialogFragment
        val list = { AgentTools.findOrNull<ListView>(carts, android.R.id.list) }
        // The carts load after the login, and the list view exists only once the dialog's view
        // does, hence the null-safe poll.
        waitFor { (list()?.adapter?.count ?: 0) == 2 }
        // Position and id 1 pick the second cart.
        list()!!.performItemClick(null, 1, 1)
        // The dialog removes itself once the save has gone through.
        waitFor { fm.findFragmentByTag(MlsCartsDialogFragment.TAG) == null }
        // The server stores the listing with its "1" prefix, "16401012".
        assertEquals(listOf("16401012"), ListingDetailsServer.matrixCarts["12"])
        assertEquals("Saved to cart.", ShadowToast.getTextOfLatestToast())
    }
}
