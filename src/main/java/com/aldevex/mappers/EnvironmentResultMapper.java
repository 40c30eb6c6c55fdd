/*
 * Binds an environment response to EnvironmentResult by wrapping the raw body under a "results"
 * key. Field names are matched in snake_case.
 */
package com.aldevex.mappers;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.aldevex.apis.ApiManager;
import com.aldevex.http.ResponseParser;
import com.aldevex.models.EnvironmentResult;

import java.io.InputStream;

public class EnvironmentResultMapper implements ResponseParser<EnvironmentResult> {

    @Override
    public EnvironmentResult parse(InputStream cachedData) {

        // Wrapping the body makes a top-level array bind to the model's results field. For
        // example, "[{...}]" becomes "{results:[{...}]}". The unquoted key is accepted because
        // Gson parses strings leniently.
        String json = String.format("{results:%s}", ApiManager.readStream(cachedData));
        // With this policy a Java field such as displayName is read from the JSON key
        // display_name.
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        try {
            return gson.fromJson(json, EnvironmentResult.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any parse or binding exception falls through to an empty EnvironmentResult.
        return new EnvironmentResult();
    }
}
