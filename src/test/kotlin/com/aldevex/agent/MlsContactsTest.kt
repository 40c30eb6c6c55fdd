package com.aldevex.agent

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import com.aldevex.activities.MapActivity
import androidx.fragment.app.Fragment
import com.aldevex.AppStart
import com.aldevex.StandInServer
import com.aldevex.ViewIds
import com.aldevex.apis.IMraContact
import com.aldevex.fragments.ContactDetailsFragment
import com.aldevex.fragments.EditContactFragment
import com.aldevex.fragments.MyContactsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import com.aldevex.apis.ApiManager
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The MLS contacts of the signed-in agent, through ApiManager's MRA route. */
@RunWith(RobolectricTestRunner::class)
class MlsContactsTest {
    /**
     * Set anew by start() before each test; every helper reads it.
     */
    private lateinit var activity: MapActivity

    @Before
    fun start() {
        StandInServer.start()
        AgentTools.useAgentBrand()
        activity = AgentTools.launchSignedIn()
    }

    /**
     * `as?` yields null both when no fragment has the tag and when the fragment is of another
     * type.
     */
    private inline fun <reified T : Fragment> shown(tag: String): T? =
        activity.supportFragmentManager.findFragmentByTag(tag) as? T

    /**
     * Reads the names in adapter order, which is the order the screen shows them.
     */
    private fun names(contacts: MyContactsFragment): List<String> {
        val list = AgentTools.find<ListView>(contacts, android.R.id.list)
        return (0 until list.adapter.count).map { (list.adapter.getItem(it) as IMraContact).displayName }
    }

    private fun openContacts() = AgentTools.openContacts(activity)

    /**
     * The details fragment shown before saving is recorded first. The wait then ends only on a
     * different instance (`!==`), so when editing, the details fragment left over from the add
     * does not end it early.
     */
    private fun fill(f: Fragment, vararg fields: Pair<Int, String>) {
        val before = shown<ContactDetailsFragment>(ContactDetailsFragment.TAG)
        for ((id, text) in fields) AgentTools.find<EditText>(f, id).setText(text)
        AgentTools.find<View>(f, ViewIds.saveButton).performClick()
        AppStart.runMainLooperUntil { shown<ContactDetailsFragment>(ContactDetailsFragment.TAG).let { it != null && it !== before } }
    }

    /**
     * `single` throws if the contact is missing or listed twice.
     */
    private fun stored(name: String) = ApiManager.getInstance().contacts.single { it.displayName == name }

    @Test
    fun theContactsAskForTheMlsLoginThenList() {
        val names = names(openContacts())
        assertTrue(names.containsAll(listOf("Ben Aguilar", "Nora Feld", "Olivia Hart")))
        // Compares against a stable sort on the text after the first space. For example, "Ben
        // Aguilar" sorts as "Aguilar", and a name without a space sorts on the whole name. The
        // check passes only if the list is already in that order.
        assertEquals(names.sortedBy { it.substringAfter(' ') }, names) // by last name
    }

    @Test
    fun aContactIsAddedThenEditedOnTheServer() {
        val contacts = openContacts()
        AgentTools.find<View>(contacts, ViewIds.addContactButton).performClick()
        // Idling runs the pending fragment transaction, so the edit form can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle()
        fill(shown<EditContactFragment>(EditContactFragment.TAG)!!, ViewIds.firstNameInput to "Ada", ViewIds.lastNameInput to "Moreno",
            ViewIds.emailInput to "ada.moreno@mail.example", ViewIds.cellPhoneInput to "6125550199")
        var stored = stored("Ada Moreno") // as the server now lists it
        // No primary phone was typed, so it stays empty, while the typed "6125550199" is stored as
        // "(612) 555-0199".
        assertEquals(listOf("ada.moreno@mail.example", "", "(612) 555-0199"), listOf(stored.emailAddress, stored.primaryPhone, stored.cellPhone))
        assertTrue(names(contacts).contains("Ada Moreno"))

        val details = shown<ContactDetailsFragment>(ContactDetailsFragment.TAG)!!
        AgentTools.find<View>(details, ViewIds.editButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Only the office phone is typed; the email and cell phone must survive the edit
        // unchanged.
        fill(shown<EditContactFragment>(EditContactFragment.TAG)!!, ViewIds.officePhoneInput to "6515550123")
        stored = stored("Ada Moreno")
        assertEquals(listOf("ada.moreno@mail.example", "(651) 555-0123", "(612) 555-0199"), listOf(stored.emailAddress, stored.officePhone, stored.cellPhone))
    }
}
