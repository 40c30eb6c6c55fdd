package com.aldevex.chat.on_boarding.models;

import com.google.gson.i;

public class OnBoardingItem {
    private OnBoardingAction action;
    private i data;
    private boolean required;

    public OnBoardingItem(OnBoardingAction action, i data, boolean required) {
        this.action = action;
        this.data = data;
        this.required = required;
    }

    public OnBoardingAction getAction() {
        return action;
    }

    public i getData() {
        return data;
    }

    public boolean isRequired() {
        return required;
    }
}
