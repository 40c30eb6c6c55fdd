package com.aldevex

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.aldevex.activities.MapActivity
import com.aldevex.adapters.RosterAgentAdapter
import com.aldevex.fragments.AgentDetailsFragment
import com.aldevex.fragments.AgentSearchFragment
import com.aldevex.fragments.ChatShareAppDescFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Agent branding from the app's start, through the contact menu: the roster, an agent's details, branding, a restart, sharing the app. */
@RunWith(RobolectricTestRunner::class)
class BrandingTest {

    @Test
    fun theRosterFindsAgentsByNameAndBrandsTheAppToOneThroughARestartAndIntoTheSharedLink() {
        StandInServer.start()
        var activity = AppStart.launch<MapActivity>()
        AppStart.contactMenu(activity, R.id.menuFindAgentButton)
        val roster = dialog<AgentSearchFragment>(activity)
        val adapter = roster.dialog!!.findViewById<RecyclerView>(ViewIds.agentList).adapter as RosterAgentAdapter
        // Waits for more than two agents; the searches below are compared against this full
        // roster.
        val all = awaitAgents(adapter) { it.size > 2 }

        assertEquals(listOf("Lindqvist"), search(roster, adapter, "Lindqvist"))
        assertEquals(listOf("Raman"), search(roster, adapter, "Priya"))
        assertEquals(all, search(roster, adapter, ""))          // a cleared box lists the roster again
        // Searched again so that Priya's row is position 0 when it is bound below.
        search(roster, adapter, "Priya")

        // the row opens the agent's details, whose button brands the app to her
        val row = adapter.onCreateViewHolder(roster.dialog!!.findViewById(ViewIds.agentList), 0)
        adapter.onBindViewHolder(row, 0)
        row.itemView.performClick()
        val details = dialog<AgentDetailsFragment>(activity)
        assertEquals("Priya Raman", details.dialog!!.findViewById<TextView>(ViewIds.agentName).text.toString())
        details.dialog!!.findViewById<View>(ViewIds.addBrandingButton).performClick()
        assertEquals("103", BaseApplication.sharedPrefs.getString("agentId", null))
        // agentId is written on the click, agentName only once her details arrive, so that one is
        // polled.
        await { BaseApplication.sharedPrefs.getString("agentName", null) == "The Raman Team" }   // her details from the server

        // the branding is kept: the next start shows the agent in the navigation menu
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(activity); callActivityOnStop(activity); callActivityOnDestroy(activity) }
        activity = AppStart.launch<MapActivity>()
        assertEquals("The Raman Team", activity.findViewById<TextView>(ViewIds.agentName).text.toString())

        // sharing the app from the contact menu sends the agent's link
        AppStart.contactMenu(activity, R.id.menuShareAppButton)
        val share = dialog<ChatShareAppDescFragment>(activity)
        clickable(share.dialog!!.findViewById(ViewIds.shareProgressButton)).performClick()
        var chooser: Intent? = null
        // The chooser may be started from the activity or from the application, so both queues are
        // read. Each nextStartedActivity call removes the intent it returns.
        await { chooser = shadowOf(activity).nextStartedActivity ?: shadowOf(activity.application).nextStartedActivity; chooser?.action == Intent.ACTION_CHOOSER }
        val sent = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!, sent.getStringExtra(Intent.EXTRA_TEXT)!!.contains("?agent_id=103"))
    }

    /** a contact menu entry, the menu opened as the navigation menu's "more" opens it */
    private fun search(roster: AgentSearchFragment, adapter: RosterAgentAdapter, text: String): List<String> {
        // before is the list shown now. Each answer is a new list, so the wait compares by
        // identity, which also ends for an unchanged result such as the cleared box.
        val before = adapter.agents
        editText(roster.dialog!!.findViewById(ViewIds.searchBox)).setText(text)
        // 300 ms of main-looper time passes the box's typing pause, so the wait below needs only
        // the answer.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300))   // the box waits for typing to pause
        return awaitAgents(adapter) { it !== before }
    }

    private fun awaitAgents(adapter: RosterAgentAdapter, done: (List<*>) -> Boolean): List<String> {
        // adapter.agents is null until the first load arrives.
        await { adapter.agents != null && done(adapter.agents) }
        return adapter.agents.map { it.lastName }
    }

    /** the view or, for a ProgressButton, its inner button, which holds the click listener */
    private fun clickable(view: View): View = listeners(view).firstOrNull() ?: view

    /**
     * Depth first; the first view with a click listener wins.
     */
    private fun listeners(view: View): List<View> = if (view.hasOnClickListeners()) listOf(view)
        else if (view is ViewGroup) (0 until view.childCount).flatMap { listeners(view.getChildAt(it)) } else emptyList()

    private fun editText(view: View): EditText = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).map { view.getChildAt(it) }.firstNotNullOf { runCatching { editText(it) }.getOrNull() }
        else -> throw NoSuchElementException()
    }

    private inline fun <reified T : DialogFragment> dialog(activity: MapActivity): T {
        shadowOf(Looper.getMainLooper()).idle()
        // lastOrNull takes the newest dialog of the type. fail always throws, so the cast never
        // runs; it only gives the expression the type T.
        return activity.supportFragmentManager.fragments.filterIsInstance<T>().lastOrNull() ?: fail("no ${T::class.simpleName}") as T
    }

    /**
     * Up to 300 rounds 20 ms apart, about six seconds. Each round runs the main looper first, so
     * results posted from other threads are delivered before the check.
     */
    private fun await(done: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }
}
