/*
 * Fetches a single agent by id through the inherited getModel call, building the request URL from
 * a configured base with the id appended.
 */
package com.aldevex.http;

import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.mappers.AgentResultMapper;
import com.aldevex.models.Agent;
import com.aldevex.models.ApiTypeResultList;

import java.io.IOException;

public class AgentHttpApi extends BaseHttpService {

    public AgentHttpApi() {
    }

    public Agent getAgent(String agentId)
            throws IOException, AldeVexException {
        BrandConfig settings = BrandConfig.getInstance();
        String agentGetUrl = settings.getString("mraAgentGetUrlBase");
        agentGetUrl = agentGetUrl + agentId;

        ApiTypeResultList result = getModel(agentGetUrl, new AgentResultMapper());

        // Callers never get null from this method: a null result, a null list or an empty list all
        // yield a blank Agent, and only the first entry is used.
        if (result != null && result.getResultList() != null && result.getResultList().size() > 0)
            return (Agent) result.getResultList().get(0);
        else
            return new Agent();
    }
}
