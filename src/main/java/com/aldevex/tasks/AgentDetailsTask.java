/*
 * Loads an agent by id off the main thread and passes the result on in one of two ways. With a
 * Listener, a loaded agent first marks the agent update as checked and then goes to onLoaded,
 * while a null result goes to onFailed. Without a Listener, a loaded agent's branding is saved and
 * a BRANDED AgentEvent is posted, but only when showBranded is true. fetchAgent can also be called
 * directly for a blocking load.
 */
package com.aldevex.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.aldevex.branding.AgentUtils;
import com.aldevex.events.AgentEvent;
import com.aldevex.events.EventBusHelper;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.AgentHttpApi;
import com.aldevex.models.Agent;

import java.io.IOException;
import timber.log.Timber;

public class AgentDetailsTask extends AsyncTask<String, Void, Agent> {

    private Listener listener;
    private boolean showBranded;

    /**
     * Leaves listener null, so onPostExecute takes the branding path when showBranded is true.
     */
    public AgentDetailsTask(boolean showBranded) {
        this.showBranded = showBranded;
    }

    /**
     * showBranded stays false here, but it is only read when listener is null.
     */
    public AgentDetailsTask(Listener listener) {
        this.listener = listener;
    }

    public static void start(String agentId, boolean showBranded) {
        // A null or empty id starts no task, so no request is made and no event is posted.
        if (!TextUtils.isEmpty(agentId)) {
            (new AgentDetailsTask(showBranded)).execute(agentId);
        }
    }

    /**
     * Blocks until the request ends and returns null for an empty id or when the request throws,
     * so callers must run it off the main thread and handle null.
     */
    public static Agent fetchAgent(String agentId) {
        if (!TextUtils.isEmpty(agentId)) {
            try {
                AgentHttpApi api = new AgentHttpApi();

                return api.getAgent(agentId);
            } catch (IOException | AldeVexException e) {
                Timber.e("Loading agent details failed!", e);
            }
        }

        return null;
    }

    @Override
    protected Agent doInBackground(String... params) {
        // Calling execute() with no arguments yields null, which a listener receives as onFailed.
        if (params.length == 0) {
            Timber.e("No agent id specified! Make sure to pass an agent id when calling 'execute(...)'");

            return null;
        }

        return fetchAgent(params[0]);
    }

    @Override
    public void onPostExecute(Agent agent) {
        if (listener != null) {
            if (agent != null) {
                AgentUtils.markAgentUpdateChecked();
                listener.onLoaded(agent);
            } else {
                listener.onFailed();
            }
        } else if (showBranded) {
            if (agent != null) {
                AgentUtils.saveAgentBranding(agent, false);
                EventBusHelper.postEvent(new AgentEvent(agent, AgentEvent.Type.BRANDED, false));
            }
        }
    }

    public interface Listener {

        void onLoaded(Agent agent);

        void onFailed();
    }
}
