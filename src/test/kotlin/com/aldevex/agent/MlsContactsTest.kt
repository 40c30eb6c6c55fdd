package com.aldevex.agent

import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.aldevex.StandInServer
import com.aldevex.ViewIds
import com.aldevex.apis.IMraContact
import com.aldevex.fragments.FragmentTransactions
import com.aldevex.fragments.MlsAuthenticationFragment
import com.aldevex.fragments.MyContactsFragment
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The MLS contacts of the signed-in agent, through ApiManager's MRA route. */
@RunWith(RobolectricTestRunner::class)
class MlsContactsTest {
    private lateinit var activity: AppCompatActivity

    @Before
    fun start() {
        StandInServer.start()
        AgentTools.useAgentBrand()
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    }

    private inline fun <reified T : Fragment> shown(tag: String): T? =
        activity.supportFragmentManager.findFragmentByTag(tag) as? T

    private fun names(contacts: MyContactsFragment): List<String> {
        val list = AgentTools.find<ListView>(contacts, android.R.id.list)
        return (0 until list.adapter.count).map { (list.adapter.getItem(it) as IMraContact).displayName }
    }

    @Test
    fun theContactsAskForTheMlsLoginThenList() {
        val contacts = MyContactsFragment.newInstance(false, false)
        FragmentTransactions.showDialog(activity.supportFragmentManager, contacts)
        AgentTools.runMainLooperUntil { shown<MlsAuthenticationFragment>(MlsAuthenticationFragment.TAG) != null }
        val auth = shown<MlsAuthenticationFragment>(MlsAuthenticationFragment.TAG)!!
        AgentTools.find<EditText>(auth, ViewIds.username).setText("jlindqvist")
        AgentTools.find<EditText>(auth, ViewIds.password).setText("bay-window-26")
        AgentTools.find<android.view.View>(auth, ViewIds.progressButtonView).performClick() // ProgressButton passes its clicks to this button
        AgentTools.runMainLooperUntil { (AgentTools.findOrNull<ListView>(contacts, android.R.id.list)?.adapter?.count ?: 0) > 0 }
        assertEquals(listOf("Ben Aguilar", "Nora Feld", "Olivia Hart"), names(contacts))
    }
}
