package com.aldevex

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.aldevex.activities.MapActivity
import com.aldevex.adapters.PropertyRecyclerAdapter
import com.aldevex.fragments.EditSearchCriteriaFragment
import com.aldevex.fragments.SaveSearchDialogFragment
import com.aldevex.fragments.SavedSearchListFragment
import com.aldevex.fragments.SearchCriteriaFragment
import com.aldevex.listings.LoginSession
import android.widget.EditText
import com.aldevex.agent.AgentTools
import com.aldevex.fragments.MlsAuthenticationFragment
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import com.google.gson.JsonParser
import java.net.URL
import java.util.Base64

/** Saved searches from the map screen of a signed-in user: save, list, run, edit and delete, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SavedSearchTest {
    /**
     * Set only by signedInMapScreen.
     */
    private lateinit var activity: MapActivity

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The last fragment of the type, so a newly added dialog or screen wins over an older one.
     */
    private inline fun <reified T : Fragment> fragment(): T? = activity.supportFragmentManager.fragments.filterIsInstance<T>().lastOrNull()

    /** The user's saved searches on the server, name to criteria. */
    private fun saved(): Map<String, String> {
        val connection = URL("http://localhost:8765/savedsearches").openConnection()
        // The same credentials as the stored login, sent as Basic authentication.
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("ben.carlson@example.com:homes-2026".toByteArray()))
        val searches = JsonParser.parseString(connection.getInputStream().reader().readText()).asJsonObject["saved_search_ids"].asJsonArray
        // Maps each name to its criteria as JSON text; a repeated name keeps its last entry.
        return searches.associate { it.asJsonObject["name"].asString to it.asJsonObject["criteria"].toString() }
    }

    /** The launcher with a saved login, which the start-up service signs in. */
    private fun signedInMapScreen() {
        StandInServer.start()
        BaseApplication.sharedPrefs.edit().putString("username", "ben.carlson@example.com").putString("password", "homes-2026").commit()
        // The launched activity's type follows from the field's type.
        activity = AppStart.launch()
        AppStart.runStartedServices()
        // The start-up service signs in asynchronously.
        AppStart.runMainLooperUntil { LoginSession.isLoggedIn() }
        AppStart.reportMapReady(activity)
    }

    /** The filter drawer's "save search" button, then the dialog's name field. */
    private fun openSaveDialog(name: String): SaveSearchDialogFragment {
        // The save button is in the filter drawer's SearchCriteriaFragment.
        fragment<SearchCriteriaFragment>()!!.requireView().findViewById<View>(ViewIds.save_search_button).performClick()
        idle()
        val dialog = fragment<SaveSearchDialogFragment>()!!
        dialog.dialog!!.findViewById<TextView>(ViewIds.searchNameInput).text = name
        return dialog
    }

    private fun save(name: String) {
        val dialog = openSaveDialog(name)
        // The save button's own view may not hold the listener, so the click goes to the inner
        // view that does.
        dialog.dialog!!.findViewById<View>(ViewIds.saveButton).clickable().performClick()
        // The success view becomes visible once the server has answered.
        AppStart.runMainLooperUntil { dialog.dialog!!.findViewById<View>(ViewIds.saveSearchSuccess).visibility == View.VISIBLE }
        dialog.dialog!!.findViewById<View>(ViewIds.doneButton).performClick()
        idle()
    }

    /** a ProgressButton's inner button holds its click listener */
    private fun View.clickable(): View = if (hasOnClickListeners() || this !is ViewGroup) this
        else (0 until childCount).map { getChildAt(it).clickable() }.firstOrNull { it.hasOnClickListeners() } ?: this

    /**
     * getView with no view to reuse inflates a fresh row each call, so titles and clicks use rows
     * built from the current adapter data.
     */
    private fun rows(list: ListView) = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }

    private fun rowTitles(list: ListView) = rows(list).map { it.findViewById<TextView>(ViewIds.titleTextId).text.toString() }

    private fun listings() = (activity.findViewById<RecyclerView>(ViewIds.propertyList).adapter as PropertyRecyclerAdapter).annotations

    /** Picks the option [label] in the filter's "Property Type" row of [filter]. */
    private fun chooseType(filter: SearchCriteriaFragment, label: String) {
        val sections = filter.requireView().findViewById<ViewGroup>(ViewIds.search_sections_container)
        // Collects every view under the sections whose text contains "Property Type"; single below
        // throws unless exactly one matches.
        val found = ArrayList<View>().also { sections.findViewsWithText(it, "Property Type", View.FIND_VIEWS_WITH_TEXT) }
        var row: View = found.single()
        // Climbs to the child of the ListView, which is the row the click must name.
        while (row.parent !is ListView) row = row.parent as View
        val list = row.parent as ListView
        list.performItemClick(row, list.indexOfChild(row), 0)
        idle()
        val types = ShadowDialog.getLatestDialog() as AlertDialog
        val options = types.findViewById<ListView>(ViewIds.optionListView)
        // first throws if no option has this label.
        val i = (0 until options.count).first { options.adapter.getItem(it)?.toString() == label }
        options.performItemClick(options.adapter.getView(i, null, options), i, i.toLong())
        // The choice takes effect only when the dialog's positive button is pressed.
        types.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun saveListRunEditAndDeleteSavedSearches() {
        signedInMapScreen()
        // The first save keeps the default criteria; the second is saved after the property type
        // changes.
        save("Everything")
        chooseType(fragment<SearchCriteriaFragment>()!!, "Single Family")
        save("Houses")
        // The server returns the searches in the order they were saved.
        assertEquals(listOf("Everything", "Houses"), saved().keys.toList())

        // the navigation menu's Saved opens the contact menu, whose "Saved Searches" lists them, once each however often it loads
        activity.findViewById<View>(ViewIds.navSavedConsumer).performClick()
        idle()
        activity.findViewById<View>(R.id.menuSavedSearchesButton).performClick()
        // the brand's MLS API asks for the agent's MLS login first, then lists the consumer's and the agent's MLS searches
        AppStart.runMainLooperUntil { fragment<MlsAuthenticationFragment>() != null }
        val auth = fragment<MlsAuthenticationFragment>()!!
        AgentTools.find<EditText>(auth, ViewIds.username).setText("jlindqvist")
        AgentTools.find<EditText>(auth, ViewIds.password).setText("bay-window-26")
        // Typing the MLS login and pressing its button lets the list fragment load.
        AgentTools.find<View>(auth, ViewIds.progressButtonView).performClick()
        val listFragment = fragment<SavedSearchListFragment>()!!
        val list = listFragment.requireView().findViewById<ListView>(android.R.id.list)
        // The third search comes from the agent's MLS, not from the consumer's account.
        val all = listOf("Everything", "Houses", "Uptown under \$500k")
        AppStart.runMainLooperUntil { rowTitles(list) == all }
        // Calling onLoginFinished again makes the list reload; each search must still be listed
        // only once.
        listFragment.onLoginFinished()    // the MLS login answers again: the list reloads
        idle()
        AppStart.runMainLooperUntil { rowTitles(list) == all }

        // run the MLS search: its area's boundary is downloaded first, then its listings are shown
        list.performItemClick(rows(list)[2], 2, 2)
        AppStart.runMainLooperUntil { listings()?.map { it.address }?.sorted() == listOf("2901 Hennepin Ave #504", "3517 Bryant Ave S") }

        // edit mode: "Houses" gets a name and a price floor, "Everything" is deleted
        listFragment.requireView().findViewById<View>(ViewIds.editButtonId).performClick()
        idle()
        // Row 1 is "Houses".
        list.performItemClick(rows(list)[1], 1, 1)
        idle()
        val edit = fragment<EditSearchCriteriaFragment>()!!
        AgentTools.find<TextView>(edit, ViewIds.nameInput).text = "Dear houses"
        val sections = AgentTools.find<ViewGroup>(edit, ViewIds.search_sections_container)
        val price = ArrayList<View>().also { sections.findViewsWithText(it, "Price", View.FIND_VIEWS_WITH_TEXT) }.single()
        var row: View = price
        while (row.parent !is ListView) row = row.parent as View
        (row.parent as ListView).performItemClick(row, (row.parent as ListView).indexOfChild(row), 0)
        idle()
        val prices = ShadowDialog.getLatestDialog() as AlertDialog
        val min = prices.findViewById<Spinner>(ViewIds.minSpinner)
        // Sets the minimum to the first option whose label contains "500,000".
        min.setSelection((0 until min.count).first { min.adapter.getItem(it).toString().contains("500,000") })
        prices.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        AgentTools.find<View>(edit, ViewIds.submitButton).clickable().performClick()
        // The rename shows up both on the server and in the list, where the renamed search keeps
        // its place.
        AppStart.runMainLooperUntil { saved().keys == setOf("Everything", "Dear houses") && rowTitles(list) == listOf("Everything", "Dear houses", all[2]) }
        // The server stores the price floor as the plain number.
        assertTrue(saved()["Dear houses"]!!.contains("500000"))

        // Row 0 is "Everything"; deleting it asks for confirmation first.
        rows(list)[0].findViewById<View>(ViewIds.deleteButtonId).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppStart.runMainLooperUntil { saved().keys == setOf("Dear houses") }
        // The list drops the deleted row and keeps the rest in order.
        assertEquals(listOf("Dear houses", all[2]), rowTitles(list))
    }

    @Test
    fun aSearchWithoutANameIsNotSaved() {
        signedInMapScreen()
        val before = saved()
        // A name of only spaces counts as no name.
        val dialog = openSaveDialog("  ")
        val save = dialog.dialog!!.findViewById<View>(ViewIds.saveButton)
        save.clickable().performClick()
        idle()
        // The name field shows the required-name error.
        assertEquals(activity.getString(StringIds.searchNameRequired), dialog.dialog!!.findViewById<TextInputLayout>(ViewIds.searchNameInputLayout).error)
        // The form stays on screen instead of switching to the success view.
        assertEquals(View.VISIBLE, dialog.dialog!!.findViewById<View>(ViewIds.saveSearchForm).visibility)
        // Nothing was added on the server.
        assertEquals(before, saved())
    }
}
