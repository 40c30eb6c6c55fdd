package com.aldevex.chat.models;

import com.aldevex.models.ResponseBase;

import org.json.JSONObject;

/**
 * A chat server response kept as its raw JSON object.
 */
public class ChatJsonWrapper extends ResponseBase {
    /**
     * Kept as given, not copied, so later changes to the object show through getJson.
     */
    private final JSONObject json;

    public ChatJsonWrapper(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }
}
