/*
 * Builds an AgentInfo from a JSON agent response, filling each field only when its key is present
 * and deriving a role from the search context. parse reads the stream into text and hands it to
 * parseJson. When the payload wraps everything under an Agent key, parseJson calls itself on that
 * value. Any exception is logged and the partly filled agent is still returned, so the result is
 * never null.
 */
package com.aldevex.apis.autocomplete;

import com.aldevex.apis.ApiManager;
import com.aldevex.http.ResponseParser;
import com.aldevex.models.AgentInfo;
import com.aldevex.models.StringHolder;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import timber.log.Timber;

public class AgentInfoParser implements ResponseParser<AgentInfo> {
	
	public AgentInfo parseJson(String jsonString) {
		AgentInfo agent = new AgentInfo();
		try {
			JSONObject json = new JSONObject(jsonString);
			if (json.has("Agent")) {
				// Other top-level keys are ignored when Agent is present, because only the result
				// of the recursive call is kept.
				agent = parseJson(json.getString("Agent"));
			} else {
				if (json.has("status")) {
					agent.setStatus(json.getString("status"));
				}
				if (json.has("error_message")) {
					agent.setErrorMessage(json.getString("error_message"));
				}
				if (json.has("AgentID")) {
					agent.setAgentID(json.getString("AgentID"));
				}
				if (json.has("agent_id")) {
					agent.setNumericAgentId(json.getString("agent_id"));
				}

				// The capitalised key wins when both spellings are present, and the snake_case key
				// is only a fallback.
				if (json.has("FirstName")) {
					agent.setFirstName(json.getString("FirstName"));
				} else if (json.has("first_name")) {
					agent.setFirstName(json.getString("first_name"));
				}
				if (json.has("LastName")) {
					agent.setLastName(json.getString("LastName"));
				} else if (json.has("last_name")) {
					agent.setLastName(json.getString("last_name"));
				}
				if (json.has("DoingBusinessAsName")) {
					agent.setDoingBusinessAsName(json.getString("DoingBusinessAsName"));
				}
				if (json.has("EmailAddress")) {
					agent.setEmailAddress(json.getString("EmailAddress"));
				}
				if (json.has("CanSendAsSelf")) {
					agent.setCanSendAsSelf(json.getBoolean("CanSendAsSelf"));
				}
				if (json.has("CSSUser")) {
					agent.setCssUser(json.getString("CSSUser"));
				}
				if (json.has("username")) {
					agent.setUsername(json.getString("username"));
				}
				if (json.has("source")) {
					agent.setSource(json.getString("source"));
				}
				if (json.has("branded_user_count")) {
					agent.setBrandedUserCount(json.getInt("branded_user_count"));
				}
				// Each object entry adds one holder, with mls_id as its value and mls_agent_id as
				// its hint; entries that are not objects are skipped.
				if(json.has("mls_ids")) {
					JSONArray arr = json.optJSONArray("mls_ids");
					if(arr != null) {
						for (int i = 0; i < arr.length(); i++) {
							JSONObject jso = arr.optJSONObject(i);
							if(jso != null) {
								StringHolder sh = new StringHolder();
								sh.setValue(jso.optString("mls_id", null));
								sh.setHint(jso.optString("mls_agent_id", null));
								agent.getMlsIds().add(sh);
							}
						}
					}
				}
				
				// A top-level mls_id is appended after any mls_ids entries and gets no hint.
				if(json.has("mls_id")) {
					StringHolder sh = new StringHolder();
					sh.setValue(json.optString("mls_id", null));
					agent.getMlsIds().add(sh);
				}
				
				if (json.has("UUID")) {
					agent.setUuid(json.getString("UUID"));
				}
				if (json.has("phpsessionid")) {
					agent.setPhpSessionId(json.getString("phpsessionid"));
				}

				// the role is derived from the search context
				String context = "";
				// Hyphens become underscores before matching, so a context of "x-idx" is stored as
				// "x_idx" and gives idxMember. search0 is checked first and takes precedence. With
				// no context, the empty string falls through to agent.
				if (json.has("search_context")) {
					context = json.optString("search_context", "").replace("-", "_");
					agent.setSearchContext(context);
				}
				if (context.contains("search0")) {
					agent.setRole("listHubMember");
				} else if (context.contains("_idx")) {
					agent.setRole("idxMember");
				} else {
					agent.setRole("agent");
				}
			}
		} catch (Exception e) {
			Timber.e("Error converting JSON to Agent", e);
		}
		Timber.d("agentInfo: " + agent.toString());
		return agent;
	}

	@Override
	public AgentInfo parse(InputStream stream) {
		String jsonString = ApiManager.readStream(stream);
		return parseJson(jsonString);
	}

}
