package com.aldevex.chat.on_boarding.models;

import com.google.gson.JsonElement;
import com.aldevex.chat.exceptions.ChatPermissionException;

public interface OnBoardingListener {
    /**
     * Receives one item's JSON payload and required flag, plus the callback to answer through.
     */
    void onEvent(JsonElement data, OnBoardingAction.ActionCallback callback, boolean required) throws ChatPermissionException;
}
