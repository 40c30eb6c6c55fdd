/*
 * Second step of account creation: when the dispatched action reports its result, it starts the
 * on-boarding request through the controller and listener held by the owning
 * CreateAccountCallback.
 */
package com.aldevex.chat.onboarding;

import com.google.gson.JsonElement;
import com.aldevex.chat.on_boarding.models.OnBoardingAction;

class CreateAccountActionCallback implements OnBoardingAction.ActionCallback {
    final CreateAccountCallback createAccountCallback;

    CreateAccountActionCallback(CreateAccountCallback callback) {
        this.createAccountCallback = callback;
    }

    @Override
    public void onActionResult(OnBoardingAction action, JsonElement result, boolean isNext) {
        createAccountCallback.controller.startRequest(action, result, createAccountCallback.listener);
    }
}
