/*
 * Runs one on-boarding HTTP request in the background and reports the outcome to a listener on the
 * main thread. With no action, it posts the body with a null path. With a REQUEST-type action, it
 * uses that action's path, method, required flag and next value. Any other action type yields no
 * result and no error, so nothing is reported. Exceptions are captured in doInBackground and
 * delivered to onError in onPostExecute.
 */
package com.aldevex.chat.onboarding.request;

import android.os.AsyncTask;

import com.google.gson.JsonElement;
import com.aldevex.chat.AsyncResult;
import com.aldevex.chat.ChatApiClient;
import com.aldevex.chat.on_boarding.models.OnBoardingAction;
import com.aldevex.chat.on_boarding.models.OnBoardingItem;
import com.aldevex.chat.on_boarding.models.OnBoardingRequest;
import com.aldevex.http.BaseHttpService;

public class OnBoardingRequestTask extends AsyncTask<Void, Void, AsyncResult<OnBoardingItem>> {
    private String email;
    private String password;

    public OnBoardingRequestTask(OnBoardingRequestListener listener, JsonElement request, OnBoardingAction action, String email, String password) {
        this.listener = listener;
        this.requestBody = request;
        this.action = action;

        // credentials are only kept when the request body does not already carry them
        if (requestBody == null || !requestBody.isJsonObject() || (!requestBody.getAsJsonObject().has("email") || !requestBody.getAsJsonObject().has("password"))){
            // Example: a body that has "email" but no "password" still keeps the passed email and
            // password.
            this.email = email;
            this.password = password;
        }
    }

    private OnBoardingRequestListener listener;
    private JsonElement requestBody;
    private OnBoardingAction action;
    private Exception error;

    @Override
    protected AsyncResult<OnBoardingItem> doInBackground(Void... voids) {
        try {
            if (this.action == null) {
                return ChatApiClient.newInstance().performOnBoardingRequest(null,
                        BaseHttpService.HttpMethod.POST, requestBody, true, null, 0, email, password);
            } else if (this.action.getType().equals(OnBoardingAction.ActionType.REQUEST)) {
                OnBoardingRequest request = (OnBoardingRequest) action;
                boolean required = request.isRequired();

                return ChatApiClient.newInstance().performOnBoardingRequest(((OnBoardingRequest) this.action).getPath(),
                        ((OnBoardingRequest) this.action).getMethod(), requestBody, required, request.getNext(), 0, email, password);
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.error = e;
        }

        return null;
    }

    @Override
    protected void onPostExecute(AsyncResult<OnBoardingItem> result) {
        // Nothing is reported if the task was cancelled, or if neither a result nor an error
        // exists, as happens with a non-REQUEST action.
        if ((this.error != null || result != null) && !isCancelled()) {
            if (this.error != null) {
                listener.onError(this.error, action, requestBody);
            } else if (result.hasException()) {
                listener.onError(result.getException(), action, requestBody);
            } else {
                OnBoardingAction next = null;

                // When the response carries an item, its data replaces the request body and its
                // action becomes the next action. A required item also clears the current action,
                // so null is passed as currentAction.
                if (result.getResult() != null){
                    next = result.getResult().getAction();
                    requestBody = result.getResult().getData();
                    action = result.getResult().isRequired() ? null : action;
                }

                // With no item, the original action and body are passed back with a null next
                // action.
                listener.onResult(action, requestBody, next);
            }
        }

    }

    public interface OnBoardingRequestListener {
        void onResult(OnBoardingAction currentAction, JsonElement resultData, OnBoardingAction nextAction);

        void onError(Exception e, OnBoardingAction currentAction, JsonElement value);
    }
}
