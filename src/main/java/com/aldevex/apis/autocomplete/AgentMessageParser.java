/*
 * Reads a JSON reply into a TitledValue that pairs the nested agent.agent_id with the top-level
 * message_id; either one stays null when absent.
 */
package com.aldevex.apis.autocomplete;

import com.aldevex.apis.ApiManager;
import com.aldevex.apis.mra.model.TitledValue;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class AgentMessageParser {
	
	public AgentMessageParser() {
		
	}

	public TitledValue parseStream(InputStream stream) {
		String jsonString = ApiManager.readStream(stream);
		return parseJson(jsonString);
	}

	public TitledValue parseJson(String jsonString) {
		try {
			JSONObject json = new JSONObject(jsonString);
			String agentId = null;
			String messageId = null;
			if(json.has("agent")) {
				JSONObject agent = json.getJSONObject("agent");
				if(agent != null && agent.has("agent_id")) {
					agentId = agent.getString("agent_id");
				}
			}
			if(json.has("message_id")) {
				messageId = json.getString("message_id");
			}
			// The method returns null instead when the text is not valid JSON or agent is not an
			// object, because the JSONException is swallowed.
			return new TitledValue(agentId, messageId);
		} catch (JSONException e) {
		}
		return null;
	}

}
