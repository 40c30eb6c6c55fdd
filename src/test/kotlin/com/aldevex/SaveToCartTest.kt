package com.aldevex

import android.view.View
import android.widget.EditText
import android.widget.ListView
import com.aldevex.ListingDetailsTest.Companion.open
import com.aldevex.ListingDetailsTest.Companion.waitFor
import com.aldevex.apis.ApiManager
import com.aldevex.config.BrandConfig
import com.aldevex.fragments.MlsAuthenticationFragment
import com.aldevex.fragments.MlsCartsDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import stubserver.ListingDetailsServer
import java.io.File

/** An agent brand on the Matrix API: the details' save action puts the listing into the cart the agent picks. */
@RunWith(RobolectricTestRunner::class)
class SaveToCartTest {
    @Test
    fun theAgentSavesTheListingToTheCartTheyPick() {
        StandInServer.start()
        // the agent brand's search context, as SearchContextDownloader keeps it in the app's files
        val app = RuntimeEnvironment.getApplication()
        File(app.filesDir, "matrix_brand.xml").writeText("""<brand>
            <bool name="mraAgentAccessOnly">true</bool>
            <bool name="mraApiEnabled">false</bool>
            <string name="mraMatrixApiRoot">http://localhost:8765/matrix</string>
            <string name="mraMatrixApiPathSamlResponse">http://localhost:8765/matrix/saml</string>
            <string name="mraMatrixApiAppId">hs-android</string>
            <string name="mraMatrixApiSalt">matrix-salt-26</string>
            <option-list name="mraMatrixCartsList">
                <option name="Uptown buyers" value="11" number="11" />
                <option name="Lake homes" value="12" number="12" />
            </option-list></brand>""")
        BrandConfig.getInstance().loadSearchConfig(app, app.resources, "matrix_brand")
        ApiManager.resetInstance()
        AppStart.signInAgent()

        val details = open("6401012")
        details.findViewById<View>(ViewIds.favoriteButton).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        val save = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.single { it.title == "Save to Cart" }
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(save)

        // the carts ask for the MLS login first
        val fm = details.supportFragmentManager
        waitFor { fm.findFragmentByTag(MlsAuthenticationFragment.TAG) != null }
        val auth = fm.findFragmentByTag(MlsAuthenticationFragment.TAG)!!
        val authView = { id: Int -> auth.view?.findViewById<View>(id) ?: (auth as MlsAuthenticationFragment).dialog!!.findViewById(id) }
        (authView(ViewIds.username) as EditText).setText("jlindqvist")
        (authView(ViewIds.password) as EditText).setText("bay-window-26")
        authView(ViewIds.progressButtonView).performClick()

        val carts = fm.findFragmentByTag(MlsCartsDialogFragment.TAG) as MlsCartsDialogFragment
        val list = { carts.view?.findViewById<ListView>(android.R.id.list) ?: carts.dialog?.findViewById(android.R.id.list) }
        waitFor { (list()?.adapter?.count ?: 0) == 2 }
        list()!!.performItemClick(null, 1, 1)
        waitFor { fm.findFragmentByTag(MlsCartsDialogFragment.TAG) == null }
        assertEquals(listOf("16401012"), ListingDetailsServer.matrixCarts["12"])
        assertEquals("Saved to cart.", ShadowToast.getTextOfLatestToast())
    }
}
