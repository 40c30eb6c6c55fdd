/*
 * Second step of login: when the dispatched action reports its result, it starts the on-boarding
 * request with the controller and listener taken from the owning LoginCallback.
 */
package com.aldevex.chat.onboarding;

import com.google.gson.JsonElement;
import com.aldevex.chat.on_boarding.models.OnBoardingAction;

class LoginActionCallback implements OnBoardingAction.ActionCallback {
    final LoginCallback loginCallback;

    LoginActionCallback(LoginCallback callback) {
        this.loginCallback = callback;
    }

    @Override
    public void onActionResult(OnBoardingAction action, JsonElement result, boolean isNext) {
        loginCallback.controller.startRequest(action, result, loginCallback.listener);
    }
}
