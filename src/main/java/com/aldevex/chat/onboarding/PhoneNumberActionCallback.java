/*
 * Second step of phone confirmation: when the dispatched action reports its result, it starts the
 * on-boarding request through the controller and listener held by the owning PhoneNumberCallback.
 */
package com.aldevex.chat.onboarding;

import com.google.gson.JsonElement;
import com.aldevex.chat.on_boarding.models.OnBoardingAction;

class PhoneNumberActionCallback implements OnBoardingAction.ActionCallback {
    final PhoneNumberCallback phoneNumberCallback;

    PhoneNumberActionCallback(PhoneNumberCallback callback) {
        this.phoneNumberCallback = callback;
    }

    @Override
    public void onActionResult(OnBoardingAction action, JsonElement result, boolean isNext) {
        phoneNumberCallback.controller.startRequest(action, result, phoneNumberCallback.listener);
    }
}
