/*
 * Checked exception that pairs an on-boarding action with a state object, which it keeps as JSON
 * text.
 */
package com.aldevex.chat.exceptions;

import com.aldevex.chat.on_boarding.models.OnBoardingAction;

import org.json.JSONObject;

public class ChatAuthenticationException extends Exception {
    private String mState;
    private OnBoardingAction mAction;

    public ChatAuthenticationException(OnBoardingAction action, JSONObject state){
        mAction = action;

        // A null state leaves mState null, so getState can return null.
        if (state != null){
            mState = state.toString();
        }
    }

    public OnBoardingAction getAction(){
        return mAction;
    }

    public String getState(){
        return mState;
    }
}
