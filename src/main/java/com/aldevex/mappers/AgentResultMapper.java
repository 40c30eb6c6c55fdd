/*
 * Streams a top-level JSON array of agent objects into a list of Agent models using Gson. Each
 * element is bound one at a time from a single reader rather than loading the whole body as a
 * string. The resulting list is wrapped in an ApiTypeResultList.
 */
package com.aldevex.mappers;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.aldevex.http.ResponseParser;
import com.aldevex.models.Agent;
import com.aldevex.models.ApiTypeResultList;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class AgentResultMapper implements ResponseParser<ApiTypeResultList<Agent>> {

    @Override
    public ApiTypeResultList<Agent> parse(InputStream response) {

        JsonReader reader = null;
        try {
            // UTF-8 is always available on the platform, so the fallback below returns an empty
            // result only in theory.
            reader = new JsonReader(new InputStreamReader(response, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return new ApiTypeResultList<>();
        }
        Gson gson = new Gson();
        List<Agent> agents = new ArrayList<>();

        try {
            // The body must be a bare array. Each loop pass consumes exactly one element, so an
            // empty array "[]" produces an empty list.
            reader.beginArray();
            while (reader.hasNext()) {
                Agent agent = gson.fromJson(reader, Agent.class);
                agents.add(agent);
            }
            reader.endArray();
            reader.close();
        } catch (IOException e) {
            // A read failure is rethrown unchecked because parse() declares no checked exceptions.
            throw new RuntimeException(e);
        }

        return new ApiTypeResultList<>(agents);
    }
}
