package com.aldevex

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.aldevex.ListingDetailsTest.Companion.clickText
import com.aldevex.ListingDetailsTest.Companion.open
import com.aldevex.ListingDetailsTest.Companion.waitFor
import com.aldevex.activities.EditListingPhotosActivity
import com.aldevex.activities.EditPhotoActivity
import com.aldevex.activities.ListingDetailsActionActivity
import com.aldevex.adapters.PhotoAdapter
import com.aldevex.adapters.touch.ItemTouchCallbacks
import com.aldevex.agent.AgentTools
import com.aldevex.apis.ApiManager
import com.aldevex.login.crypto.MlsCredentialStore
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import stubserver.EditPhotosServer
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/** The listing agent edits the photos of an own listing: from the listing's details to the photo grid. */
@RunWith(RobolectricTestRunner::class)
class EditPhotosTest {
    /**
     * Declared as a getter, so every read calls StandInServer.start() again and wraps its result
     * in EditPhotosServer; titles() reads it afresh on each poll.
     */
    private val server get() = EditPhotosServer.of(StandInServer.start())

    /** signed in, the map screen's list opens the listing's details, whose "Edit Photos" action opens the grid */
    private fun openPhotoEditor(): EditListingPhotosActivity {
        // The same listing number that titles() asks the server about.
        val mls = "6401001"
        StandInServer.start()
        ApiManager.resetInstance()          // the app's singletons outlive a test in this JVM
        MlsCredentialStore.clear()
        AppStart.signInAgent()
        val details = open(mls)
        // The pager is moved to page 2 before the click, and clickText then looks for the "Edit
        // Photos" text in the details.
        details.findViewById<ViewPager>(ViewIds.detailsPager).currentItem = 2
        clickText(details, "Edit Photos")
        // Each screen is built from the intent its predecessor started: the details start the
        // action screen, and the action screen starts the grid.
        val action = Robolectric.buildActivity(ListingDetailsActionActivity::class.java, started(details)).setup().get()
        val photos = Robolectric.buildActivity(EditListingPhotosActivity::class.java, started(action)).setup().get()
        // the MLS tools ask for the agent's MLS password first
        AgentTools.mlsLogin(photos)
        // The grid is returned only once its adapter holds at least one photo, so each test starts
        // on a loaded grid.
        waitFor { grid(photos).adapter!!.itemCount > 0 }
        return photos
    }

    /**
     * Polls with peekNextStartedActivity, which leaves the intent queued, then takes it with
     * nextStartedActivity, so each started intent is consumed once.
     */
    private fun started(activity: Activity): Intent {
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    /**
     * The photo grid is the RecyclerView with the id android.R.id.list.
     */
    private fun grid(activity: Activity) = activity.findViewById<RecyclerView>(android.R.id.list)

    private fun titles() = server.photos(1, "6401001").map { it.title }

    /**
     * Worked example: with titles [A, B, C, D], deleting position 2 leaves [A, B, D]; dragging
     * position 0 onto 1 and saving with Done gives [B, A, D], which is listOf(before[1],
     * before[0]) + before.drop(3).
     */
    @Test
    fun theAgentDeletesAPhotoAndMovesAnotherAndTheServerKeepsBoth() {
        val activity = openPhotoEditor()
        val grid = grid(activity)
        val before = titles()

        // a long press turns on edit mode, where each photo has a delete button
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        waitFor { grid.findViewHolderForAdapterPosition(2)?.itemView?.findViewById<View>(ViewIds.photo_delete)?.isShown == true }
        grid.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(ViewIds.photo_delete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // List minus an element drops its first occurrence, so with distinct titles this is the
        // list without the deleted photo; the grid must also show one item fewer.
        waitFor { titles() == before - before[2] && grid.adapter!!.itemCount == before.size - 1 }

        // the drag of the first photo one place on, as ItemTouchHelper passes it to the adapter, saved with Done
        ItemTouchCallbacks(grid.adapter as PhotoAdapter).onMove(grid, grid.findViewHolderForAdapterPosition(0)!!, grid.findViewHolderForAdapterPosition(1)!!)
        shadowOf(activity).clickMenuItem(ViewIds.menuItemDone)
        waitFor { titles() == listOf(before[1], before[0]) + before.drop(3) }
    }

    /**
     * Opens the photo at position 1 in EditPhotoActivity, checks that the caption starts as its
     * server title, replaces the caption and saves; the server's list must then differ only at
     * index 1.
     */
    @Test
    fun theAgentGivesAPhotoANewCaption() {
        val activity = openPhotoEditor()
        val before = titles()
        grid(activity).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val edit = Robolectric.buildActivity(EditPhotoActivity::class.java, started(activity)).setup().get()
        val caption = edit.findViewById<TextInputLayout>(ViewIds.titleInput).editText!!
        assertEquals(before[1], caption.text.toString())
        caption.setText("Sunlit Living Room")
        edit.findViewById<View>(ViewIds.saveButton).performClick()
        waitFor { edit.isFinishing }
        // Finishing is not enough on its own: the editor must also have set RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
        assertEquals(listOf(before[0], "Sunlit Living Room") + before.drop(2), titles())
    }

    /**
     * A PNG is uploaded first and must be refused with a message containing "not a JPEG", leaving
     * the editor open and the server's titles unchanged; a JPEG then adds "Porch" at the end.
     */
    @Test
    fun anUploadTheServerRefusesIsReportedAndAJpegIsAdded() {
        val activity = openPhotoEditor()
        val before = titles()
        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)

        /** the add button's "From Gallery", the gallery's answer, then the photo's caption and save */
        fun upload(file: File): Pair<EditPhotoActivity, Intent> {
            activity.findViewById<View>(ViewIds.addPhotoButton).performClick()
            val menu = ShadowPopupMenu.getLatestPopupMenu()
            // Picks the popup item whose id is 2 and hands it straight to the menu's click
            // listener, as a tap would.
            shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(2))
            val pick = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
            // The gallery's answer is faked with a file: URI that points to the picture written in
            // the cache directory.
            shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            val intent = started(activity)
            val edit = Robolectric.buildActivity(EditPhotoActivity::class.java, intent).setup().get()
            // Save is pressed only once it is shown.
            waitFor { edit.findViewById<View>(ViewIds.saveButton).isShown }
            edit.findViewById<TextInputLayout>(ViewIds.titleInput).editText!!.setText("Porch")
            edit.findViewById<View>(ViewIds.saveButton).performClick()
            return edit to intent
        }

        val screenshot = picture("screenshot.png", "png")
        val (refused, _) = upload(screenshot)
        // ProgressDialog extends AlertDialog, so it is excluded by type to reach the error dialog.
        waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true && ShadowDialog.getLatestDialog() !is ProgressDialog }
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        assertTrue(message, message.contains("not a JPEG"))
        assertFalse(refused.isFinishing)
        assertEquals(before, titles())

        val (edit, intent) = upload(picture("porch.jpg", "jpg"))
        waitFor { edit.isFinishing }
        assertEquals(before + "Porch", titles())
        // back on the grid, which reloads the photos a moment later
        shadowOf(activity).receiveResult(intent, shadowOf(edit).resultCode, null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        waitFor { grid(activity).adapter!!.itemCount == before.size + 1 }
    }

    /**
     * Writes a blank 640x480 RGB image in the given ImageIO format into the app's cache directory
     * and returns the file; "png" and "jpg" give the two files the upload test needs.
     */
    private fun picture(name: String, format: String) = File(RuntimeEnvironment.getApplication().cacheDir, name).apply {
        ImageIO.write(BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), format, this)
    }
}
