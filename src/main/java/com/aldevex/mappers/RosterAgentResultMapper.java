/*
 * Parses a roster response of the form {"results":[...]} into RosterAgent models, throwing
 * AldeVexException when the server returns an "error" key. A custom boolean adapter makes Gson
 * tolerant of booleans sent as numbers or strings. After binding, each agent moves its office name
 * into its extras before it is collected.
 */
package com.aldevex.mappers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.aldevex.apis.ApiManager;
import com.aldevex.apis.ClassExclusionStrategy;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.ResponseParser;
import com.aldevex.models.Agent;
import com.aldevex.models.ApiTypeResultList;
import com.aldevex.models.RosterAgent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class RosterAgentResultMapper implements ResponseParser<ApiTypeResultList<RosterAgent>> {
    // Reads booleans that the server may send as numbers or strings.
    private static final TypeAdapter<Boolean> booleanAdapter = new TypeAdapter<Boolean>() {
        @Override
        public Boolean read(JsonReader in) throws IOException {
            // The next token type is peeked without consuming it, so the matching branch can read
            // it with the right method.
            JsonToken peek = in.peek();
            switch (peek) {
                case BOOLEAN:
                    return in.nextBoolean();
                case NUMBER:
                    // Any non-zero number is true. For example, 1 and 2 give true and 0 gives
                    // false. A fractional number such as 1.5 makes nextInt throw.
                    return in.nextInt() != 0;
                case STRING:
                    // Only "true", in any letter case, gives true. Any other string, such as "1"
                    // or "yes", gives false.
                    return Boolean.parseBoolean(in.nextString());
                case NULL:
                    // The null token must be consumed so that the reader advances past it.
                    in.nextNull();
                    return null;
                default:
                    throw new IllegalStateException("Expected BOOLEAN or NUMBER but was " + peek);
            }
        }
        @Override
        public void write(JsonWriter out, Boolean value) throws IOException {
            if (value == null) {
                out.nullValue();
                return;
            }
            out.value(value);
        }
    };

    @Override
    public ApiTypeResultList<RosterAgent> parse(InputStream response) throws IOException, AldeVexException {
        ArrayList<RosterAgent> agents = new ArrayList<>();

        String json = ApiManager.readStream(response);

        JsonParser jParser = new JsonParser();
        // The body must be a JSON object. A top-level array fails here.
        JsonObject root = jParser.parse(json).getAsJsonObject();
        // An "error" key takes precedence over any results, and its string value becomes the
        // exception message.
        if(root.has("error")){
            throw new AldeVexException(root.get("error").getAsString());
        }
        JsonElement jResults = root.get("results");
        // The "results" key must be present and hold an array.
        JsonArray jsonArray = jResults.getAsJsonArray();

        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Boolean.class, booleanAdapter);
        // The adapter is registered for both the boxed and the primitive type, so fields declared
        // either way use it.
        builder.registerTypeAdapter(boolean.class, booleanAdapter);
        builder.setExclusionStrategies(new ClassExclusionStrategy(Agent.class));
        Gson gson = builder.create();

        for(int i = 0; i < jsonArray.size(); i++){
            JsonElement jElement = jsonArray.get(i);
            RosterAgent agent = gson.fromJson(jElement, RosterAgent.class);
            // This runs on each agent right after binding, before the agent is added to the list.
            agent.addOfficeNameToExtras();
            agents.add(agent);
        }

        return new ApiTypeResultList<>(agents);
    }
}
