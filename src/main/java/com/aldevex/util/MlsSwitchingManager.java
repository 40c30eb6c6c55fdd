package com.aldevex.util;

import com.aldevex.BaseApplication;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.login.AgentSession;
import com.aldevex.mappers.OfficeResultMapper;
import com.aldevex.tasks.MlsSwitchTask;

import java.io.IOException;

import timber.log.Timber;

/**
 * Sets up switching between the signed-in agent's MLSs.
 */
public class MlsSwitchingManager {

    /**
     * Loads the agent's office in each of the agent's MLSs into the session (which lists those
     * MLSs), then selects the MLS in use and tells the listeners (MlsSwitchTask).
     */
    public static void setupMlsSwitching() {
        // When AgentSession.checkAutoLogout() returns false, nothing is requested and
        // MlsSwitchTask isn't started.
        if (!AgentSession.checkAutoLogout()) {
            return;
        }
        String url = BaseApplication.getBaseUrl() + "/mlsapi/agentOffices/"
                + BrandConfig.getInstance().getString("mraCustomerShortCode");
        BaseHttpService service = BaseHttpService.create();
        // The agentOffices request goes out with the stored credentials, so they are applied
        // before getModel.
        service.applyStoredCredentials();
        try {
            // the mapper stores each office in the session
            service.getModel(url, new OfficeResultMapper());
        } catch (AldeVexException | IOException e) {
            // A failed load is only logged. MlsSwitchTask below still starts.
            Timber.e(e, "Could not load the agent's MLS offices");
        }
        MlsSwitchTask.start();
    }
}
