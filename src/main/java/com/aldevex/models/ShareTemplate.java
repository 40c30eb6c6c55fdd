/*
 * Holds share texts for email, SMS and social use, plus a subject, read from a JSON object. Keys
 * that are absent leave their field null.
 */
package com.aldevex.models;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareTemplate {
    private String email;
    private String sms;
    private String social;
    private String message;
    private String subject;

    public ShareTemplate(JSONObject obj) {
        // A null object gives a template whose getters all return null.
        if (obj == null) return;

        try {
            if (obj.has("email"))
                email = obj.getString("email");
            if (obj.has("message"))
                message = obj.getString("message");
            if (obj.has("sms"))
                sms = obj.getString("sms");
            if (obj.has("social"))
                social = obj.getString("social");
            if (obj.has("subject"))
                subject = obj.getString("subject");
        } catch (JSONException e) {
            // fields not read yet stay null
        }
    }

    public String getEmail() {
        return email;
    }

    public String getSmsOrMessage() {
        // Prefers sms and falls back to the generic message when sms is null or empty.
        return !TextUtils.isEmpty(sms) ? sms : message;
    }

    public String getSocial() {
        return social;
    }

    public String getSubject() {
        return subject;
    }
}
