package com.aldevex.chat.models;

import org.json.JSONObject;

/**
 * A chat server response kept as its raw JSON object.
 */
public class ChatJsonWrapper {
    private final JSONObject json;

    public ChatJsonWrapper(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }
}
