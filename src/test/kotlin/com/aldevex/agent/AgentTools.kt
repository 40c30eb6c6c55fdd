package com.aldevex.agent

import android.app.AlertDialog
import android.app.ProgressDialog
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.aldevex.AppStart
import com.aldevex.R
import com.aldevex.adapters.PropertyRecyclerAdapter
import com.aldevex.fragments.MyContactsFragment
import com.aldevex.search.HomeAnnotation
import com.aldevex.ViewIds
import com.aldevex.activities.AgentLoginActivity
import com.aldevex.activities.MapActivity
import com.aldevex.apis.ApiManager
import com.aldevex.fragments.MlsAuthenticationFragment
import com.aldevex.apis.client.MraApiService
import com.aldevex.config.BrandConfig
import com.aldevex.login.AgentSession
import com.aldevex.login.crypto.MlsCredentialStore
import androidx.fragment.app.FragmentActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** Test host helpers for the agent tools. */
object AgentTools {
    /**
     * The agent brand: the app's own brand.xml with an agent-only search context applied on top, the way
     * BrandConfig.loadSearchConfig applies the contexts SearchContextDownloader saves in the app's files.
     */
    fun useAgentBrand(more: String = "") {
        val app = RuntimeEnvironment.getApplication()
        // The extra entries from [more] go first inside <brand>, ahead of the agent settings.
        File(app.filesDir, "agent_brand.xml").writeText("""
            <brand>$more
                <bool name="mraAgentAccessOnly">true</bool>
                <bool name="mraEnableChat">false</bool>
                <bundle name="mraContactMenu">
                    <bundle-list name="buttonList">
                        <bundle><int name="buttonId">@id/menuMyContactsButton</int><string name="buttonFunction">MyContacts</string></bundle>
                        <bundle><int name="buttonId">@id/menuMlsCartsButton</int><string name="buttonFunction">MlsCarts</string></bundle>
                        <bundle><int name="buttonId">@id/menuLogoutButton</int><string name="buttonFunction">Logout</string></bundle>
                    </bundle-list>
                    <bundle name="agentInfo"><int name="agentName">@id/agentName</int></bundle>
                </bundle>
            </brand>""")
        // The name has no extension and must match the file written above.
        BrandConfig.getInstance().loadSearchConfig(app, app.resources, "agent_brand")
        // ApiManager and MraApiService are reset only after the brand has loaded, so that they are
        // built again under it.
        ApiManager.resetInstance()
        MraApiService.clearInstance()
        AgentSession.instance.logout() // the session's preferences outlive a test in this JVM
        // Saved MLS credentials are cleared too, so every test starts without an MLS login, PIN or
        // fingerprint.
        MlsCredentialStore.clear()

    }

    /** The agent brand on the Matrix MLS API: the stand-in's Matrix root, the app's id and salt, the agent's carts */
    fun useMatrixAgentBrand() = useAgentBrand("""
                <bool name="mraApiEnabled">false</bool>
                <string name="mraMatrixApiRoot">http://localhost:8765/matrix</string>
                <string name="mraMatrixApiPathSamlResponse">http://localhost:8765/matrix/saml</string>
                <string name="mraMatrixApiAppId">hs-android</string>
                <string name="mraMatrixApiSalt">matrix-salt-26</string>
                <option-list name="mraMatrixCartsList">
                    <option name="Uptown buyers" value="11" number="11" />
                    <option name="Lake homes" value="12" number="12" />
                </option-list>""")

    /** Launches the app as Android does: the agent brand's launcher opens the agent login on top of the map screen. */
    fun launchToLogin(): Pair<MapActivity, AgentLoginActivity> {
        val map = AppStart.launch<MapActivity>()
        // nextStartedActivity removes the intent; check fails with the intent in its message if
        // the launcher started something else.
        val login = shadowOf(map).nextStartedActivity
        check(login?.component?.className == AgentLoginActivity::class.java.name) { "login screen: $login" }
        // Built from the launcher's own intent, so the login screen sees its extras.
        return map to Robolectric.buildActivity(AgentLoginActivity::class.java, login).setup().get()
    }

    /** Signs in on the login screen; waits for it to finish or to show what came of it */
    fun signIn(login: AgentLoginActivity, username: String, password: String) {
        ShadowAlertDialog.getLatestDialog()?.dismiss() // what came of an earlier try
        login.findViewById<TextView>(ViewIds.usernameField).text = username
        login.findViewById<TextView>(ViewIds.passwordField).text = password
        login.findViewById<Button>(ViewIds.loginButton).performClick()
        // Stops on the first of three outcomes: the screen finishes, another screen starts, or an
        // alert shows. peek leaves the started intent for the caller. ProgressDialog is an
        // AlertDialog too, so it is excluded: it shows while the request is still running.
        AppStart.runMainLooperUntil {
            login.isFinishing || shadowOf(login).peekNextStartedActivity() != null ||
                (ShadowAlertDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing && it !is ProgressDialog } != null
        }
    }

    /** The map screen with the stand-in's agent signed in through the login screen */
    fun launchSignedIn(): MapActivity {
        val (map, login) = launchToLogin()
        signIn(login, "jlindqvist", "bay-window-26")
        // Fails here if the sign-in ended in an alert or another screen instead of finishing the
        // login.
        check(login.isFinishing)
        return map
    }

    /** Taps a contact menu button (the drawer the navigation menu's "more" opens) */
    fun tapContactMenu(map: MapActivity, buttonId: Int) {
        map.findViewById<View>(ViewIds.navMore).performClick()
        // Idled so that the drawer is open before its button is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        map.findViewById<View>(buttonId).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Signs in to the MLS on the MlsAuthenticationFragment the MLS tools ask for on [screen] */
    fun mlsLogin(screen: FragmentActivity) {
        // The fragment appears only after the MLS tool has asked for a login, not at once.
        AppStart.runMainLooperUntil { screen.supportFragmentManager.findFragmentByTag(MlsAuthenticationFragment.TAG) != null }
        val auth = screen.supportFragmentManager.findFragmentByTag(MlsAuthenticationFragment.TAG)!!
        find<EditText>(auth, ViewIds.username).setText("jlindqvist")
        find<EditText>(auth, ViewIds.password).setText("bay-window-26")
        find<View>(auth, ViewIds.progressButtonView).performClick() // ProgressButton passes its clicks to this button
    }

    /** Opens My Contacts from the contact menu, signs in to the MLS and waits for the contacts */
    fun openContacts(map: MapActivity): MyContactsFragment {
        tapContactMenu(map, R.id.menuMyContactsButton)
        val contacts = map.supportFragmentManager.findFragmentByTag(MyContactsFragment.TAG) as MyContactsFragment
        mlsLogin(map)
        AppStart.runMainLooperUntil { hasRows(contacts) }
        return contacts
    }

    /** Whether the fragment's list shows any rows */
    fun hasRows(f: androidx.fragment.app.Fragment) = (findOrNull<ListView>(f, android.R.id.list)?.adapter?.count ?: 0) > 0

    /** The listings the map screen's list shows */
    fun listed(map: MapActivity): List<HomeAnnotation> =
        (map.listFragment?.view?.findViewById<RecyclerView>(ViewIds.propertyList)?.adapter as? PropertyRecyclerAdapter)?.annotations.orEmpty()

    /** A view of a fragment shown inline or as a dialog */
    inline fun <reified T : android.view.View> findOrNull(f: androidx.fragment.app.Fragment, id: Int): T? =
        (f.view?.findViewById<android.view.View>(id) ?: (f as? androidx.fragment.app.DialogFragment)?.dialog?.findViewById<android.view.View>(id)) as? T

    /**
     * Throws with the resource entry name, so a missing view names itself.
     */
    inline fun <reified T : android.view.View> find(f: androidx.fragment.app.Fragment, id: Int): T =
        findOrNull<T>(f, id) ?: error("no view ${f.resources.getResourceEntryName(id)} in $f")

}
