/*
 * Searches agents on the server by a query string and returns the roster agents mapped from the
 * response. The URL is built from a base fixed once at class load, then the brand's customer short
 * code, and then the stored agent id when the app is a branded agent-office app. The query is sent
 * as the "q" parameter through the inherited getModelWithParams call.
 */
package com.aldevex.http;

import android.content.SharedPreferences;

import com.aldevex.BaseApplication;
import com.aldevex.branding.AgentUtils;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.mappers.RosterAgentResultMapper;
import com.aldevex.models.RosterAgent;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AgentSearchService extends BaseHttpService {
	private static final String agentSearchUrl;
	
	static {
		// Static initializers run once, so the base URL is read only when the class first loads.
		agentSearchUrl = BaseApplication.getBaseUrl() + "/agent/search_agents/";
	}
	
	public List<RosterAgent> searchAgents(String query) throws AldeVexException, IOException {
		BrandConfig config = BrandConfig.getInstance();
		String url = agentSearchUrl + config.getString("mraCustomerShortCode");
		
		if (AgentUtils.isAgentAppBranded() && AgentUtils.isAgentOffice()) {
			SharedPreferences prefs = BaseApplication.getSharedPreferences();
			// If no agent id is stored, the empty default leaves a URL ending in a bare slash,
			// such as ".../search_agents/CODE/".
			String agentId = prefs.getString("agentId", "");
			url += "/" + agentId;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("q", query);
		return this.getModelWithParams(url, params, new RosterAgentResultMapper()).getResultList();
	}
}
