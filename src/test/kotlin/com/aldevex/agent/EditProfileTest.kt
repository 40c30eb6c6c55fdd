package com.aldevex.agent

import android.app.AlertDialog
import android.view.View
import com.aldevex.AppStart
import com.aldevex.BaseApplication
import com.aldevex.StandInServer
import com.aldevex.ViewIds
import com.aldevex.fragments.EditProfileFragment
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.Shadows.shadowOf

/** The signed-in agent edits the profile from the contact menu; the server keeps it and the app stores what it returns. */
@RunWith(RobolectricTestRunner::class)
class EditProfileTest {
    @Test
    fun theAgentEditsTheProfile() {
        StandInServer.start()
        AgentTools.useAgentBrand()
        val map = AgentTools.launchSignedIn()
        AgentTools.tapContactMenu(map, ViewIds.editProfileButton)
        val edit = map.supportFragmentManager.findFragmentByTag(EditProfileFragment.TAG)!!
        for ((id, text) in listOf(ViewIds.firstNameLayout to "Johan", ViewIds.lastNameLayout to "Lindqvist-Berg",
                ViewIds.officeNameLayout to "Lakeshore Realty", ViewIds.phoneNumberLayout to "(612) 555-0142",
                ViewIds.emailAddressLayout to "johan@lakeshore.example")) {
            AgentTools.find<TextInputLayout>(edit, id).editText!!.setText(text)
        }
        AgentTools.find<View>(edit, ViewIds.actionButton).performClick()
        val message = { ShadowAlertDialog.getShownDialogs().filterIsInstance<AlertDialog>().filter { it.isShowing }.map { shadowOf(it).message?.toString() } }
        AppStart.runMainLooperUntil { message().any { !it.isNullOrEmpty() } }
        assertEquals(listOf("Your profile has been updated."), message().filter { !it.isNullOrEmpty() })
        assertEquals("Johan Lindqvist-Berg", BaseApplication.sharedPrefs.getString("agentName", ""))
    }
}
