package com.aldevex

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.CalendarContract
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.aldevex.activities.ListingDetailsActionActivity
import com.aldevex.activities.ListingDetailsActivity
import com.aldevex.activities.ListingDetailsMapActivity
import com.aldevex.activities.ListingDetailsPhotosActivity
import com.aldevex.activities.MapActivity
import com.aldevex.adapters.PropertyRecyclerAdapter
import androidx.recyclerview.widget.RecyclerView
import com.aldevex.fragments.BaseWebFragment
import com.aldevex.fragments.MortgageRequestFormFragment
import java.io.File
import com.aldevex.listingdetails.models.AmenityData
import com.aldevex.listingdetails.views.FormRowView
import android.os.Bundle
import stubserver.ListingDetailsServer
import com.aldevex.config.BrandConfig
import com.aldevex.listings.FavoritesManager
import com.aldevex.listings.HiddenManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URL

/** Listings opened from the launcher as a tap in the map screen's list opens them. */
@RunWith(RobolectricTestRunner::class)
class ListingDetailsTest {

    /**
     * Two taps on favourite and on hide must leave the listing both favourited and hidden on the
     * server. After the share, brand config and calendar checks, a fresh start restores the state
     * from the server, and the test ends by tapping both back off.
     */
    @Test
    fun favouriteAndHideSurviveASignInAgainShareAndOpenHouseGoToOtherApps() {
        // This must come before open, because the launch inside open is the start that reads these
        // stored credentials.
        signIn("anna.berg@example.com", "spotter-1")
        val activity = open("6401001")
        val pager = activity.findViewById<ViewPager>(ViewIds.detailsPager)
        // The three page titles are read by index, 0 to 2, in the order the adapter gives them.
        assertEquals(listOf("OVERVIEW", "FACTS", "MORE"), (0 until 3).map { pager.adapter!!.getPageTitle(it) })
        assertFalse(activity.findViewById<TextView>(ViewIds.toolbarTitle).text.contains("<b>"))  // the status is bold, not tagged

        activity.findViewById<View>(ViewIds.favoriteButton).performClick()
        activity.findViewById<View>(ViewIds.favoriteButton).performClick()  // a second tap while the first is sent is refused
        activity.findViewById<View>(ViewIds.hideButton).performClick()
        // As with favourite, the second hide tap must not undo the first, since the wait below
        // expects the number in hidden_listings.
        activity.findViewById<View>(ViewIds.hideButton).performClick()
        // savedOnServer returns the JSON array as text, so each `in` check is a substring test on
        // that text.
        waitFor { "6401001" in savedOnServer("favorite_listings") && "6401001" in savedOnServer("hidden_listings") }
        assertTrue(FavoritesManager.getInstance().isFavorite("6401001") && HiddenManager.getInstance().isHidden("6401001"))

        activity.findViewById<View>(ViewIds.shareButton).performClick()
        // With the default brand settings, sharing starts a chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        // a brand that shares straight to email offers the mail apps
        File(activity.filesDir, "email_share.xml").writeText("<brand><bool name=\"mraShareDirectlyToEmail\">true</bool></brand>")
        BrandConfig.getInstance().loadSearchConfig(activity, activity.resources, "email_share")
        activity.findViewById<View>(ViewIds.shareButton).performClick()
        // The chooser wraps the real share intent in EXTRA_INTENT, and that inner intent is the
        // SENDTO one.
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        BrandConfig.getInstance().loadSearchConfig(activity, activity.resources, null)

        viewWithText(activity.window.decorView, activity.getString(R.string.scheduleButtonLabel))!!.performClick()
        val calendar = shadowOf(activity).nextStartedActivity
        assertEquals(CalendarContract.Events.CONTENT_URI, calendar.data)
        // The calendar intent targets the Events content URI and carries a description built from
        // the MLS number.
        assertEquals("Open House for MLS# 6401001", calendar.getStringExtra(CalendarContract.Events.DESCRIPTION))

        // the next start reads them back from the server, and its list leaves the hidden listing out
        FavoritesManager.getInstance().clearFavorites()
        HiddenManager.getInstance().clearHidden()
        // Both local managers were cleared first, so the favourite checked next can only have come
        // back from the server during this start.
        val (_, list) = launchList()
        assertTrue(FavoritesManager.getInstance().isFavorite("6401001"))
        assertTrue(list.annotations.none { it.mls == "6401001" })

        // The details activity opened earlier is still live. Each pair of taps must end with its
        // button unset, which the checks below confirm on the server, on the buttons and in both
        // managers.
        activity.findViewById<View>(ViewIds.favoriteButton).performClick()  // and back, as anna had it
        activity.findViewById<View>(ViewIds.favoriteButton).performClick()
        activity.findViewById<View>(ViewIds.hideButton).performClick()
        activity.findViewById<View>(ViewIds.hideButton).performClick()
        waitFor { "6401001" !in savedOnServer("favorite_listings") && "6401001" !in savedOnServer("hidden_listings") }
        assertFalse(activity.findViewById<View>(ViewIds.favoriteButton).isSelected || activity.findViewById<View>(ViewIds.hideButton).isSelected)
        assertFalse(FavoritesManager.getInstance().isFavorite("6401001"))
        assertFalse(HiddenManager.getInstance().isHidden("6401001"))
    }

    /**
     * An invalid email must block the send, and the valid one must reach the server with the
     * listing, the email and the first name.
     */
    @Test
    fun requestForInfoIsSentOnlyWithAValidEmail() {
        val activity = open("6401005")
        // clickable walks up from the label to the first ancestor with a click listener; that
        // button's parent is the form holding the FormRowView rows.
        val send = clickable(viewWithText(activity.window.decorView, "Send Request"))
        val form = send.parent as ViewGroup
        val fields = fields(form)
        fields["first_name"]!!.setText("Anna")
        fields["last_name"]!!.setText("Berg")
        fields["phone"]!!.setText("6125550147")
        // This address has no dot after the @, and the row must mark itself invalid on the tap
        // that follows.
        fields["email"]!!.setText("anna.berg@example")
        send.performClick()
        assertFalse(fields["email"]!!.isValid)
        fields["email"]!!.setText("anna.berg@example.com")
        send.performClick()
        waitFor { ListingDetailsServer.requests.any { it["listing"] == "1:6401005" } }
        val sent = ListingDetailsServer.requests.first { it["listing"] == "1:6401005" }
        assertEquals(listOf("listings/request-info", "anna.berg@example.com", "Anna"), listOf(sent["kind"], sent["email"], sent["first_name"]))
    }

    @Test
    fun galleryPagesThroughThePhotosAndTheMapLoadsTheAmenitiesAround() {
        val details = open("6401003")
        // The photo count starts the gallery, which is built from the intent the details activity
        // started.
        details.findViewById<View>(ViewIds.photoCount).performClick()
        val photos = Robolectric.buildActivity(ListingDetailsPhotosActivity::class.java, shadowOf(details).nextStartedActivity).setup().get()
        val pager = photos.findViewById<ViewPager>(ViewIds.photoPager)
        assertEquals(6, pager.adapter!!.count)
        // Index 5 is the last of the six pages.
        pager.currentItem = 5
        waitFor { pager.currentItem == 5 }

        details.findViewById<View>(ViewIds.mapButton).performClick()
        val map = Robolectric.buildActivity(ListingDetailsMapActivity::class.java, shadowOf(details).nextStartedActivity).setup()
        val state = Bundle()
        // The saved state is polled until the coffee amenities are in it, and the schools list is
        // then read from the same bundle.
        waitFor { map.saveInstanceState(state); state.containsKey("stateAmenityCoffee") }
        assertTrue(state.getParcelableArrayList<AmenityData>("stateAmenitySchools")!!.any { it.name == "Southwest High School" })
    }

    @Test
    fun actionsOpenTheCalculatorTheFactSheetAndTheMortgageRequest() {
        val details = open("6401012")
        // Page 2 is MORE, the page with the action rows, so the test waits until the Fact Sheet
        // text is in the view tree.
        details.findViewById<ViewPager>(ViewIds.detailsPager).currentItem = 2
        waitFor { viewWithText(details.window.decorView, "Fact Sheet") != null }
        clickText(details, "Fact Sheet")
        val pdf = Robolectric.buildActivity(ListingDetailsActionActivity::class.java, shadowOf(details).nextStartedActivity).setup().get()
        assertEquals("Fact Sheet", pdf.title)
        // The cached file is named "hs" plus the String.hashCode of the document URL, inside
        // hs-pdf under the cache directory.
        val sheet = File(pdf.cacheDir, "hs-pdf/hs" + "http://localhost:8765/listing/docs/1/6401012.pdf".hashCode() + ".pdf")
        // %%EOF ends a PDF, so this waits for the download to finish and not only for the file to
        // appear.
        waitFor { sheet.exists() && sheet.readText().trimEnd().endsWith("%%EOF") }
        assertTrue(sheet.readText().contains("5525 Xerxes Ave S"))

        clickText(details, "Listing Web Page")
        val page = Robolectric.buildActivity(ListingDetailsActionActivity::class.java, shadowOf(details).nextStartedActivity).setup().get()
        // The web page action hosts a BaseWebFragment in the shared container, while the mortgage
        // action below hosts the request form.
        assertTrue(page.supportFragmentManager.findFragmentById(ViewIds.fragmentContainer) is BaseWebFragment)

        clickText(details, "Mortgage Pre-Approval")
        val request = Robolectric.buildActivity(ListingDetailsActionActivity::class.java, shadowOf(details).nextStartedActivity).setup().get()
        assertTrue(request.supportFragmentManager.findFragmentById(ViewIds.fragmentContainer) is MortgageRequestFormFragment)
        val send = clickable(viewWithText(request.window.decorView, "Send"))
        val fields = fields(send.parent as ViewGroup)
        // The rows are filled by their URL parameter names.
        listOf("first_name" to "Ben", "last_name" to "Carlson", "email" to "ben.carlson@example.com", "phone" to "6125550199")
            .forEach { (name, value) -> fields[name]!!.setText(value) }
        send.performClick()
        waitFor { ListingDetailsServer.requests.any { it["kind"] == "mortgage/request" && it["listing"] == "1:6401012" } }

        // Back on the first page, the wait covers the calculator button not yet being in the tree.
        details.findViewById<ViewPager>(ViewIds.detailsPager).currentItem = 0
        waitFor { details.findViewById<View>(ViewIds.openCalculatorButton) != null }
        details.findViewById<View>(ViewIds.openCalculatorButton).performClick()
        val calculator = Robolectric.buildActivity(ListingDetailsActionActivity::class.java, shadowOf(details).nextStartedActivity).setup().get()
        val payment = viewWithText(calculator.window.decorView, "Home price ($)")!!
        // isShown is true only if the view and all its ancestors are visible.
        assertTrue(payment.isShown)
    }

    /** the MLS numbers of one of anna's lists as the server keeps them */
    private fun savedOnServer(list: String): String {
        // This signs in with anna's credentials as headers and reads the named list from the
        // response JSON.
        val login = URL("http://localhost:8765/account/login").openConnection()
        login.setRequestProperty("X-Auth-Username", "anna.berg@example.com")
        login.setRequestProperty("X-Auth-Password", "spotter-1")
        return JSONObject(login.getInputStream().reader().readText()).getJSONArray(list).toString()
    }

    companion object {
        /** the consumer's credentials where the app keeps them: the next start (StartupService) signs in with them */
        fun signIn(username: String, password: String) {
            // commit writes synchronously, so the credentials are stored before the next launch
            // reads them.
            BaseApplication.sharedPrefs.edit().putString("username", username).putString("password", password).commit()
        }

        /** starts the app from its launcher and waits for the map screen's list (the host reports the map ready) */
        fun launchList(): Pair<MapActivity, PropertyRecyclerAdapter> {
            StandInServer.start()
            // The default 0 covers a first run with no update stored yet.
            val updated = { BaseApplication.sharedPrefs.getLong("lastListingDbUpdate", 0) }
            val before = updated()
            val map = AppStart.launch<MapActivity>()
            AppStart.runStartedServices()
            // This waits up to 30 seconds for the timestamp to change, meaning the update ran
            // during this start.
            waitFor(30) { updated() != before } // the listing database update goes on in the background
            AppStart.reportMapReady(map)
            val list = map.listFragment!!.requireView().findViewById<RecyclerView>(ViewIds.propertyList).adapter as PropertyRecyclerAdapter
            // The adapter fills after the map is reported ready, so this waits for its rows.
            waitFor { list.annotations.isNotEmpty() }
            return map to list
        }

        /** taps the listing in the launcher's list and opens the details it starts */
        fun open(mls: String): ListingDetailsActivity {
            val (map, list) = launchList()
            // If the number is missing, indexOfFirst gives -1, and -1 + 1 = 0 taps the sort
            // header.
            list.onItemClick(null, list.annotations.indexOfFirst { it.mls == mls } + 1) // the list's first row is its sort header
            val intent = shadowOf(map).nextStartedActivity
            val activity = Robolectric.buildActivity(ListingDetailsActivity::class.java, intent).setup().get()
            // The pager's adapter is set once the details are loaded, and every test reads the
            // pages after that.
            waitFor { activity.findViewById<ViewPager>(ViewIds.detailsPager).adapter != null }
            return activity
        }

        /**
         * This is a depth-first search in child order for an exact text match, returning null when
         * nothing matches.
         */
        fun viewWithText(view: View, text: String): View? = when {
            view is TextView && view.text.toString() == text -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { viewWithText(view.getChildAt(it), text) }
            else -> null
        }

        /**
         * Both a null start and a view with no clickable ancestor end in the `!!` throwing.
         */
        fun clickable(inside: View?): View {
            var view = inside
            while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
            return view!!
        }

        /** the form's fields by their URL parameter */
        fun fields(form: ViewGroup) = (0 until form.childCount).map { form.getChildAt(it) }.filterIsInstance<FormRowView>()
            .associateBy { it.urlParamAndValue?.first }

        /**
         * This throws through clickable when the text isn't found.
         */
        fun clickText(activity: Activity, text: String) = clickable(viewWithText(activity.window.decorView, text)).performClick()

        /**
         * Each round idles the main looper, checks the condition and sleeps 20 ms. With the
         * default 10 seconds the deadline is 10,000 ms away, after which check throws "timed out".
         * The condition is still tried once, even with a zero timeout.
         */
        fun waitFor(seconds: Int = 10, condition: () -> Boolean) {
            val end = System.currentTimeMillis() + seconds * 1000
            while (true) {
                shadowOf(Looper.getMainLooper()).idle()
                if (condition()) return
                check(System.currentTimeMillis() < end) { "timed out" }
                Thread.sleep(20)
            }
        }
    }
}
