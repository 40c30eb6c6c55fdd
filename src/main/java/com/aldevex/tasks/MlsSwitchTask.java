/*
 * Advances the agent session's MLS selection and posts a ToggleEvent carrying the selected
 * position, doing nothing when mraMlsSwitchingEnabled is off. start runs this in an AsyncTask when
 * called from the main thread and runs it inline from any other thread.
 */
package com.aldevex.tasks;

import android.os.AsyncTask;
import android.os.Looper;

import com.aldevex.config.BrandConfig;
import com.aldevex.events.EventBusHelper;
import com.aldevex.events.ToggleEvent;
import com.aldevex.login.AgentSession;

public class MlsSwitchTask extends AsyncTask<Void, Void, Void> {
    public static void start() {
        boolean fromUi = Looper.getMainLooper().getThread() == Thread.currentThread();

        if (fromUi) {
            MlsSwitchTask task = new MlsSwitchTask();

            task.execute();
        } else {
            switchMls();
        }
    }

    private static void switchMls() {
        if (!BrandConfig.getInstance().getBoolean("mraMlsSwitchingEnabled")) {
            return;
        }

        // figure out the next mls in use
        AgentSession session = AgentSession.getInstance();

        // The selection must change before the position is read, because the event carries the
        // position read afterwards.
        session.selectMls(null);

        int nextPosition = session.getSelectedMlsPosition();

        // broadcast event to any listeners
        ToggleEvent event = new ToggleEvent(nextPosition);

        // Posted from whichever thread ran switchMls, which is a background thread when called
        // through the task.
        EventBusHelper.postEvent(event);
    }

    @Override
    protected Void doInBackground(Void... params) {
        switchMls();

        return null;
    }
}
