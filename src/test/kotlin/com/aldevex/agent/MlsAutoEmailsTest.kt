package com.aldevex.agent

import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.core.view.children
import com.aldevex.AppStart
import com.aldevex.StandInServer
import com.aldevex.ViewIds
import com.aldevex.apis.IMraContact
import com.aldevex.fragments.ContactDetailsFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A Matrix agent's contact's auto-emails; one of them shows the listings it sends on the map screen. */
@RunWith(RobolectricTestRunner::class)
class MlsAutoEmailsTest {
    @Test
    fun aContactsAutoEmailShowsItsListingsOnTheMapScreen() {
        StandInServer.start()
        AgentTools.useMatrixAgentBrand()
        val map = AgentTools.launchSignedIn()
        val list = AgentTools.find<ListView>(AgentTools.openContacts(map), android.R.id.list)
        val maya = (0 until list.adapter.count).single { (list.adapter.getItem(it) as IMraContact).displayName == "Maya Lindgren" }
        list.performItemClick(list.adapter.getView(maya, null, list), maya, 0)
        // The tap only takes effect once the main looper runs, so the looper is run until the
        // details fragment is attached under its tag.
        AppStart.runMainLooperUntil { map.supportFragmentManager.findFragmentByTag(ContactDetailsFragment.TAG) != null }

        val details = map.supportFragmentManager.findFragmentByTag(ContactDetailsFragment.TAG)!!
        val emails = AgentTools.find<ViewGroup>(details, ViewIds.autoEmailsContainer)
        // The titles are read in layout order, and every child must be a TextView or the cast
        // throws.
        assertEquals(listOf("Minneapolis homes under \$500k", "Edina and Minnetonka"), emails.children.map { (it as TextView).text.toString() }.toList())
        // Index 1 is the second auto-email, "Edina and Minnetonka".
        emails.getChildAt(1).performClick()
        AppStart.runMainLooperUntil { AgentTools.listed(map).isNotEmpty() }
        // The ids are sorted, so the order the map lists them in does not matter.
        assertEquals(listOf("27702002", "27702004"), AgentTools.listed(map).map { it.propertyUid }.sorted())
    }
}
