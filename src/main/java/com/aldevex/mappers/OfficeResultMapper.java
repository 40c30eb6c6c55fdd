/*
 * Parses a JSON array of agent records and stores one Office per entry in the AgentSession
 * singleton, keyed by the entry's MLS id. The method works through this side effect instead of its
 * return value.
 */
package com.aldevex.mappers;

import com.aldevex.apis.ApiManager;
import com.aldevex.http.ResponseParser;
import com.aldevex.models.ApiTypeResultList;
import com.aldevex.models.Office;
import com.aldevex.login.AgentSession;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import timber.log.Timber;

public class OfficeResultMapper implements ResponseParser<ApiTypeResultList<Office>> {

    // Offices are stored in the session per MLS; no result list is returned.
    @Override
    public ApiTypeResultList<Office> parse(InputStream response) {

        try {
            // The session is shared state, so the offices written here are visible to any later
            // reader of AgentSession.
            AgentSession session = AgentSession.getInstance();
            ArrayList<Office> offices = new ArrayList<>();
            String jsonData = ApiManager.readStream(response);
            JSONArray jArray = new JSONArray(jsonData);
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jsonObj = (JSONObject) jArray.get(i);
                // Every element must contain an "agent" object and an integer "mls_id". If either
                // is missing, an exception stops the loop, and offices stored before that element
                // remain in the session.
                JSONObject jsonAgent = jsonObj.getJSONObject("agent");
                int mlsId = jsonObj.getInt("mls_id");
                Office office = new Office();
                // Each optional key is copied only when present, so an absent key leaves the
                // corresponding Office field at its default.
                if (jsonAgent.has("office_id")) {
                    office.setOfficeKey(jsonAgent.getString("office_id"));
                }
                if (jsonAgent.has("office_full_name")) {
                    office.setOfficeName(jsonAgent.getString("office_full_name"));
                }
                if (jsonAgent.has("office_phone")) {
                    office.setPhone(jsonAgent.getString("office_phone"));
                }
                if (jsonAgent.has("email_address")) {
                    office.setEmail(jsonAgent.getString("email_address"));
                }
                if (jsonAgent.has("address")) {
                    office.setAddressLine2(jsonAgent.getString("address"));
                }
                if (jsonAgent.has("city")) {
                    office.setStreetAddress(jsonAgent.getString("city"));
                }
                if (jsonAgent.has("state")) {
                    office.setCity(jsonAgent.getString("state"));
                }
                if (jsonAgent.has("zip")) {
                    office.setStateZip(jsonAgent.getString("zip"));
                }
                if (jsonAgent.has("broker_logo")) {
                    office.setLogoUrl(jsonAgent.getString("broker_logo"));
                }
                // Offices are stored one at a time as each element is parsed, so a failure later
                // in the array does not undo earlier stores.
                session.setOffice(mlsId, office);
            }
        } catch (Exception e) {
            // Errors are only logged, and the caller gets the same null as on success.
            Timber.e("Error converting JSON to Office", e);
        }

        return null;
    }
}
