package com.aldevex.chat.on_boarding.models;

import com.google.gson.i;
import com.aldevex.chat.exceptions.ChatPermissionException;

public interface OnBoardingListener {
    void onEvent(i data, OnBoardingAction.ActionCallback callback, boolean required) throws ChatPermissionException;
}
