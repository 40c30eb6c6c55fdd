package com.aldevex.agent

import com.aldevex.apis.ApiManager
import com.aldevex.apis.client.MraApiService
import com.aldevex.config.BrandConfig
import com.aldevex.login.AgentSession
import com.aldevex.login.crypto.MlsCredentialStore
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Test host helpers for the agent tools. */
object AgentTools {
    /**
     * The agent brand: the app's own brand.xml with an agent-only search context applied on top, the way
     * BrandConfig.loadSearchConfig applies the contexts SearchContextDownloader saves in the app's files.
     */
    fun useAgentBrand() {
        val app = RuntimeEnvironment.getApplication()
        File(app.filesDir, "agent_brand.xml").writeText(
            "<brand><bool name=\"mraAgentAccessOnly\">true</bool></brand>")
        BrandConfig.getInstance().loadSearchConfig(app, app.resources, "agent_brand")
        ApiManager.resetInstance()
        MraApiService.clearInstance()
        AgentSession.instance.logout() // the session's preferences outlive a test in this JVM
        MlsCredentialStore.clear()

    }

    /** A view of a fragment shown inline or as a dialog */
    inline fun <reified T : android.view.View> findOrNull(f: androidx.fragment.app.Fragment, id: Int): T? =
        (f.view?.findViewById<android.view.View>(id) ?: (f as? androidx.fragment.app.DialogFragment)?.dialog?.findViewById<android.view.View>(id)) as? T

    inline fun <reified T : android.view.View> find(f: androidx.fragment.app.Fragment, id: Int): T =
        findOrNull<T>(f, id) ?: error("no view ${f.resources.getResourceEntryName(id)} in $f")

}
