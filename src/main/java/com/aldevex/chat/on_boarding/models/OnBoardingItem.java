package com.aldevex.chat.on_boarding.models;

import com.google.gson.JsonElement;

/**
 * No setters are exposed, so the action, payload and required flag stay as given to the
 * constructor.
 */
public class OnBoardingItem {
    private OnBoardingAction action;
    private JsonElement data;
    private boolean required;

    public OnBoardingItem(OnBoardingAction action, JsonElement data, boolean required) {
        this.action = action;
        this.data = data;
        this.required = required;
    }

    public OnBoardingAction getAction() {
        return action;
    }

    public JsonElement getData() {
        return data;
    }

    public boolean isRequired() {
        return required;
    }
}
