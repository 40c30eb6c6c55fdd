package com.aldevex

import android.content.Intent
import android.text.TextUtils
import com.aldevex.analytics.AnalyticEvent
import com.aldevex.analytics.HsAnalytics
import com.aldevex.branding.AgentUtils
import com.aldevex.models.Agent
import java.util.LinkedHashMap

abstract class BaseApplication{

    class ReferrerResponseListener(private val installReferrerClient: d.a.a.a.a) : d.a.a.a.c {

        override fun a(responseCode: Int) {
            try {
                when (responseCode) {
                    0 -> {
                        val installReferrer = installReferrerClient.b()
                        val referrerString = installReferrer.a() ?: return
                        h.a.a.f("AgentBranding ReferrerString: $referrerString")

                        val params = referrerString.split("&").dropLastWhile { it.isEmpty() }
                        val referrerMap = HashMap<String, String>()
                        for (array in params) {
                            val values = array.split("=").dropLastWhile { it.isEmpty() }
                            if (values.size == 2) {
                                referrerMap[values[0]] = values[1]
                            }
                        }
                        val editor = sharedPrefs.edit()
                        referrerMap["sui"]?.let {
                            h.a.a.f("AgentBranding sui: $it")
                            editor.putString("branded_app_link", it)
                        }
                        val agentId = referrerMap["agent[agent_id]"]
                        if (agentId != null && "0" != agentId) {
                            val agent = Agent(referrerMap)

                            if(!TextUtils.isEmpty(agentId)) {
                                editor.putString("agentMessageId", "1")
                            }
                            editor.apply()

                            //Set this as the selected agent
                            AgentUtils.saveAgentBranding(agent, false)

                            val analyticProperties = LinkedHashMap<String, String?>()
                            analyticProperties["Agent Id"] = agentId
                            analyticProperties["Agent Name"] = "${agent.firstName} ${agent.lastName}"
                            HsAnalytics.trackEvent(AnalyticEvent.AGENT_BRANDING___SET_BRANDED_AGENT_FROM_LINK, AgentUtils.getAgentDisplayName(agent), "AgentBrandingViaDownload", analyticProperties)
                            installReferrerClient.a()

                        } else {
                            h.a.a.a("AgentBranding: Referral string found, but there was no agent number")
                            editor.apply()
                        }
                    }
                    2 -> {
                        h.a.a.i("AgentBranding InstallReferrerResponse.FEATURE_NOT_SUPPORTED")
                    }
                    1 -> {
                        h.a.a.i("AgentBranding InstallReferrerResponse.SERVICE_UNAVAILABLE")
                    }
                }
            } catch (e: Exception) {
                h.a.a.d(e)
            }
        }

        override fun b() {
        }
    }

    /**
     * Appends the calling method name and line number to the tag of every logged message.
     */
    class CallerTagTree : h.a.a.b() {
        override fun r(element: StackTraceElement): String {
            return super.r(element) + "." + element.methodName + ":" + element.lineNumber;
        }
    }

    //Callback for the installation of missing security providers.
    class ProviderInstallCallback : d.c.a.c.c.a.a {
        override fun a() {
        }

        override fun b(errorCode: Int, recoveryIntent: Intent?) {
            h.a.a.c("Error installing any missing SSL or TSL providers")
        }
    }
}
