/*
 * Opens Edit Profile from the contact menu of a signed-in agent, then either saves edited text
 * fields or picks, crops and uploads a photo. The results are checked in the server's reply and in
 * what the app stores in shared preferences. The photo test acts as the gallery by answering the
 * pick request with a generated JPEG, then waits on the main looper until the crop screen appears
 * and closes again.
 */
package com.aldevex.agent

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.fragment.app.Fragment
import com.aldevex.AppStart
import com.aldevex.BaseApplication
import com.aldevex.StandInServer
import com.aldevex.ViewIds
import com.aldevex.activities.MapActivity
import com.aldevex.fragments.CropImageFragment
import com.aldevex.fragments.EditProfileFragment
import com.aldevex.widgets.WebImage
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import java.net.URL
import javax.imageio.ImageIO

/** The signed-in agent edits the profile and its photo from the contact menu; the server keeps them and the app stores what it returns. */
@RunWith(RobolectricTestRunner::class)
class EditProfileTest {
    /** The map screen with the agent signed in and Edit Profile opened from the contact menu */
    private fun openEditProfile(): Pair<MapActivity, Fragment> {
        // The server must be running before the brand is applied and the app launches, because
        // sign-in talks to it.
        StandInServer.start()
        AgentTools.useAgentBrand()
        val map = AgentTools.launchSignedIn()
        AgentTools.tapContactMenu(map, ViewIds.editProfileButton)
        // `!!` fails the test at once if the contact menu button did not add the fragment under
        // its tag.
        val edit = map.supportFragmentManager.findFragmentByTag(EditProfileFragment.TAG)!!
        return map to edit
    }

    @Test
    fun theAgentEditsTheProfile() {
        val (_, edit) = openEditProfile()
        // Pairs of layout id and text; editText is nullable on TextInputLayout, hence the `!!` in
        // the loop.
        for ((id, text) in listOf(ViewIds.firstNameLayout to "Johan", ViewIds.lastNameLayout to "Lindqvist-Berg",
                ViewIds.officeNameLayout to "Lakeshore Realty", ViewIds.phoneNumberLayout to "(612) 555-0142",
                ViewIds.emailAddressLayout to "johan@lakeshore.example")) {
            AgentTools.find<TextInputLayout>(edit, id).editText!!.setText(text)
        }
        AgentTools.find<View>(edit, ViewIds.actionButton).performClick()
        // Reading the dialogs again on every call picks up dialogs shown after the click; a
        // showing dialog without a message gives null.
        val message = { ShadowAlertDialog.getShownDialogs().filterIsInstance<AlertDialog>().filter { it.isShowing }.map { shadowOf(it).message?.toString() } }
        AppStart.runMainLooperUntil { message().any { !it.isNullOrEmpty() } }
        // Exactly one showing dialog may have a non-empty message, and it must be the success
        // text.
        assertEquals(listOf("Your profile has been updated."), message().filter { !it.isNullOrEmpty() })
        // The stored name is the first and last name joined by a space.
        assertEquals("Johan Lindqvist-Berg", BaseApplication.sharedPrefs.getString("agentName", ""))
    }

    @Test
    fun theAgentChoosesAndCropsANewPhoto() {
        val (map, edit) = openEditProfile()
        // The storage permission is granted before the photo menu is used.
        shadowOf(map.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        AgentTools.find<View>(edit, ViewIds.agentPhotoContainer).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.getItem(1)) // Take Photo, Choose Photo
        // the gallery's answer: a photo on the phone
        val picked = File(map.cacheDir, "portrait.jpg").apply { ImageIO.write(BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", this) }
        val pick = shadowOf(map).nextStartedActivityForResult
        // Answering the captured request with RESULT_OK and a file Uri delivers the result the way
        // a gallery app would.
        shadowOf(map).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        AppStart.runMainLooperUntil { map.supportFragmentManager.findFragmentByTag(CropImageFragment.TAG) != null }
        AgentTools.find<View>(map.supportFragmentManager.findFragmentByTag(CropImageFragment.TAG)!!, ViewIds.saveButton).performClick()
        // The crop fragment is removed once the upload is done and the returned URL is stored, so
        // the stored value can be read after this wait.
        AppStart.runMainLooperUntil { map.supportFragmentManager.findFragmentByTag(CropImageFragment.TAG) == null }
        val url = BaseApplication.sharedPrefs.getString("agentPhoto", "")!!
        // Only the path is compared, so the host and port of the returned URL do not matter.
        assertEquals("/listingsapp/agent_photo/101", URL(url).path)         // the stand-in's agent jlindqvist
        // The edit screen's image shows the same URL the app stored.
        assertEquals(url, AgentTools.find<WebImage>(edit, ViewIds.agentImage).imageUrl)
        val served = ImageIO.read(URL(url))                                   // the server keeps the crop: a square as tall as the photo
        // The picked photo is 400 wide and 300 tall, so a square as tall as it is 300 by 300.
        assertEquals(listOf(300, 300), listOf(served.width, served.height))
    }
}
