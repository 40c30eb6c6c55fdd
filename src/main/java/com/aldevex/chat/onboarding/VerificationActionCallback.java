/*
 * Second step of phone verification: when the dispatched action reports its result, it starts the
 * on-boarding request through the controller and listener held by the owning
 * VerificationCodeCallback.
 */
package com.aldevex.chat.onboarding;

import com.google.gson.JsonElement;
import com.aldevex.chat.on_boarding.models.OnBoardingAction;

class VerificationActionCallback implements OnBoardingAction.ActionCallback {
    final VerificationCodeCallback verificationCodeCallback;

    VerificationActionCallback(VerificationCodeCallback callback) {
        this.verificationCodeCallback = callback;
    }

    @Override
    public void onActionResult(OnBoardingAction action, JsonElement result, boolean isNext) {
        verificationCodeCallback.controller.startRequest(action, result, verificationCodeCallback.listener);
    }
}
