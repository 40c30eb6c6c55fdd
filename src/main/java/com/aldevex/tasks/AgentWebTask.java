/*
 * Fetches an agent by id in the background, then asks the MRA API for branded search HTML built
 * from that agent. The agent is kept in a field so onPostExecute can pass both the agent and the
 * HTML to the listener. Empty or failed HTML becomes onError.
 */
package com.aldevex.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.aldevex.apis.client.MraApiService;
import com.aldevex.branding.AgentUtils;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.models.Agent;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;

public class AgentWebTask extends AsyncTask<String, Void, String> {
    public interface Listener {
        void onAgentLoaded(Agent agent, String html);
        void onError();
    }

    /**
     * Held weakly so a running task does not keep the listener alive; if the listener has been
     * collected, no callback fires.
     */
    private WeakReference<Listener> listener;
    private Agent agent;

    public AgentWebTask(Listener l) {
        listener = new WeakReference<>(l);
    }

    @Override
    protected String doInBackground(String... agentid) {
        String id = agentid[0];
        String html = null;

        try {
            agent = AgentUtils.fetchAgent(id, false);
            html = MraApiService.getInstance().getBrandSearchContext(agent);
        } catch (AldeVexException | IOException | JSONException e) {
            // Each caught failure ends as null HTML, which onPostExecute reports through onError.
            html = null;
        }

        return html;
    }

    @Override
    protected void onPostExecute(String html) {
        if (listener != null && listener.get() != null) {
            if (!TextUtils.isEmpty(html)) {
                listener.get().onAgentLoaded(agent, html);
            } else {
                listener.get().onError();
            }
        }
    }
}
