/*
 * Builds a Login from a JSON login response that arrives either as a stream or as an already-read
 * string. Both entry points share parseLogin. It copies status, error and name fields, the VOW
 * flag and the error type. It then collects favorite and hidden listings identified by MLS id and
 * number. Malformed JSON yields an empty Login instead of an exception.
 */
package com.aldevex.mappers;

import android.text.TextUtils;

import com.aldevex.apis.ApiManager;
import com.aldevex.http.ResponseParser;
import com.aldevex.models.Favorite;
import com.aldevex.models.HiddenListing;
import com.aldevex.models.Login;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginMapper implements ResponseParser<Login> {

    /**
     * This is the entry point for callers that already hold the response text, such as stored
     * data, and it skips stream reading.
     */
    public Login parseJson(String data) {
        return parseLogin(data);
    }

    @Override
    public Login parse(InputStream response) {
        String data = ApiManager.readStream(response);
        return parseLogin(data);
    }

    /**
     * The opt* lookups never throw for missing keys, so only the JSONObject constructor can reach
     * the catch below.
     */
    Login parseLogin(String data) {
        try {
            JSONObject json = new JSONObject(data);
            Login login = new Login();
            login.setStatus(json.optString("status", null));
            login.setError(json.optString("error", null));
            String firstName = json.optString("first_name", null);
            // Names are read from snake_case first and fall back to camelCase when the snake_case
            // value is missing or empty. For example, {"firstName":"Ann"} still sets the first
            // name to "Ann".
            login.setFirstName(TextUtils.isEmpty(firstName) ? json.optString("firstName", null) : firstName);
            String lastName = json.optString("last_name", null);
            login.setLastName(TextUtils.isEmpty(lastName) ? json.optString("lastName", null) : lastName);
            login.setAgentId(json.optString("agent_id", null));
            // Only the exact value 1 counts as registered. A value of 2, a missing key or a
            // non-numeric value all give false.
            login.setVowRegistered(json.optInt("vow_registered", 0) == 1);
            String errorType = json.optString("error_type", null);
            // The match ignores case, so "NEEDS_PASSWORD" also sets the flag. Any other value
            // leaves the error type at the Login default.
            if(errorType != null && "needs_password".equalsIgnoreCase(errorType)){
                login.setErrorType(Login.NEEDS_PASSWORD);
            }

            int index = 0;
            List<Favorite> favorites = new ArrayList<>();
            // When the array is absent, setFavoriteListings is never called and the Login keeps
            // its own default. When the array is present but empty, an empty list is set.
            JSONArray favoritesArray = json.optJSONArray("favorite_listings");
            if(favoritesArray != null){
                for(index = 0; index < favoritesArray.length(); index++) {
                    JSONObject jsonItem = favoritesArray.optJSONObject(index);
                    // Elements that lack either key, or that are not objects, are skipped
                    // silently. Both values are read as strings even if the JSON holds numbers.
                    if(jsonItem != null && jsonItem.has("mls_number") && jsonItem.has("mls_id")){
                        favorites.add(new Favorite(jsonItem.optString("mls_id"), jsonItem.optString("mls_number")));
                    }
                }
                login.setFavoriteListings(favorites);
            }

            List<HiddenListing> hiddenListings = new ArrayList<>();
            JSONArray hiddenArray = json.optJSONArray("hidden_listings");
            if(hiddenArray != null){
                for(index = 0; index < hiddenArray.length(); index++) {
                    JSONObject jsonItem = hiddenArray.optJSONObject(index);
                    if(jsonItem != null && jsonItem.has("mls_number") && jsonItem.has("mls_id")){
                        hiddenListings.add(new HiddenListing(jsonItem.optString("mls_id"), jsonItem.optString("mls_number")));
                    }
                }
                login.setHiddenListings(hiddenListings);
            }

            return login;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Invalid JSON produces a fresh Login with every field at its default.
        return new Login();
    }
}
