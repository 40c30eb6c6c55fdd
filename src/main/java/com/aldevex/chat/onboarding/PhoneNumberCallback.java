/*
 * Receives the confirmed phone number and records an analytics event. It then dispatches the
 * number to the action with a PhoneNumberActionCallback, which later starts the server request.
 */
package com.aldevex.chat.onboarding;

import com.google.gson.JsonElement;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.chat.on_boarding.models.OnBoardingAction;
import com.aldevex.chat.on_boarding.models.OnBoardingListener;
import com.aldevex.chat.onboarding.request.OnBoardingRequestTask;
import com.aldevex.fragments.ConfirmPhoneNumberFragment;

class PhoneNumberCallback implements ConfirmPhoneNumberFragment.ResultCallback {
    final OnBoardingController controller;
    final OnBoardingAction action;
    final OnBoardingRequestTask.OnBoardingRequestListener listener;

    PhoneNumberCallback(OnBoardingController controller, OnBoardingAction action, OnBoardingRequestTask.OnBoardingRequestListener listener) {
        this.controller = controller;
        this.action = action;
        this.listener = listener;
    }

    @Override
    public void onResult(JsonElement result) {
        HsAnalytics.trackEvent("onboarding", "submit phone number");

        // If the host is inactive, the submission is tracked but dropped, and no request starts.
        if (controller.host.isActive()) {
            // The action must also implement OnBoardingListener, or this cast throws
            // ClassCastException.
            controller.dispatchEvent((OnBoardingListener) action, result, new PhoneNumberActionCallback(this), true);
        }
    }
}
