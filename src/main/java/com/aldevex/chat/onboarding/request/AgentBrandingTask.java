/*
 * Background task that signs in with the given credentials, finds an agent id, loads that agent's
 * details and saves its branding. It then reports success to the listener on the main thread. The
 * agent id comes from the login result when that value is non-empty and not "0". Otherwise it
 * comes from a temporarily stored preference; in that case the temporary preferences are cleared,
 * and the agent's role and property search configuration are also applied.
 */
package com.aldevex.chat.onboarding.request;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.apis.client.MraApiService;
import com.aldevex.branding.AgentUtils;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.login.AgentSession;
import com.aldevex.models.Agent;
import com.aldevex.models.AgentInfo;
import com.aldevex.tasks.AgentDetailsTask;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;

public class AgentBrandingTask extends AsyncTask<Void, Void, Boolean> {
    private String username;
    private String password;

    private BrandingListener listener;

    public AgentBrandingTask(String username, String password, BrandingListener listener) {
        this.username = username;
        this.password = password;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            AgentInfo authResult = AgentSession.getInstance().login(username, password);
            String agentId = null;
            boolean clearTempValues = false;

            if (authResult != null && !TextUtils.isEmpty(authResult.getNumericAgentId()) && !"0".equals(authResult.getNumericAgentId())){
                agentId = authResult.getNumericAgentId();
            } else { // no numeric agent id from the login: use the temporarily saved agent id and clear the temporary values
                SharedPreferences prefs = BaseApplication.getSharedPreferences();
                agentId = prefs.getString("tempAgentId", null);
                clearTempValues = true;

                // agentId was read before the removal, so clearing both temporary keys does not
                // lose it.
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("agentMessageId");
                editor.remove("tempAgentId");
                editor.apply();
            }

            // With no agent id at all, the task still returns true, having only logged in.
            if (agentId != null){
                Agent agent = AgentDetailsTask.fetchAgent(agentId);
                // If the agent cannot be fetched, branding and analytics are skipped, but the role
                // lookup below still runs, with a null agent.
                if (agent != null){
                    AgentUtils.saveAgentBranding(agent, false);

                    HashMap<String,String> properties = new HashMap<>();
                    properties.put("Agent Id", agent.getAgentId());
                    HsAnalytics.trackEvent("agent branding","set branded agent from sign in", AgentUtils.getAgentDisplayName(agent), "AgentBrandingViaLogin", properties);
                }

                if (clearTempValues){
                    try {
                        // Hyphens in the role become underscores, so "a-b" becomes "a_b", before
                        // the role is stored and applied.
                        String role = MraApiService.getInstance().getBrandSearchContext(agent).replace("-", "_");
                        AgentUtils.setAgentRole(role);

                        BaseApplication.getApp().processPropertySearchConfiguration(role, true);
                    } catch (IOException | JSONException e) {
                        // the agent role is optional; failures are ignored
                    }
                }
            }

            // True means the login and lookups did not throw, even when no branding was saved.
            return true;
        } catch (AldeVexException e) {
            // branding could not be loaded
        } catch (IOException e){
            // branding could not be loaded
        }

        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener == null){
            return;
        }

        listener.onComplete(success);
    }

    public interface BrandingListener{
        void onComplete(boolean success);
    }
}
