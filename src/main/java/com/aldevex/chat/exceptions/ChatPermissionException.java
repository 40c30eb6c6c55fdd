/*
 * Permission failure raised during on-boarding. It either flags that on-boarding should restart,
 * or records the action, its current value and the permissions involved.
 */
package com.aldevex.chat.exceptions;

import com.google.gson.JsonElement;
import com.aldevex.chat.on_boarding.models.OnBoardingAction;
import com.aldevex.exceptions.PermissionDeniedException;

public class ChatPermissionException extends PermissionDeniedException{
    OnBoardingAction mCurrentAction;
    JsonElement mCurrentValue;
    String[] mPermissions;

    boolean shouldRestartOnBoarding;



    /**
     * Restart form: action, value and permissions stay null.
     */
    public ChatPermissionException(boolean shouldRestartOnBoarding ){
        super();
        this.shouldRestartOnBoarding = shouldRestartOnBoarding;
    }

    /**
     * The varargs array is stored as received; when no permissions are passed it is empty, not
     * null, and shouldRestartOnBoarding stays false.
     */
    public ChatPermissionException( OnBoardingAction currentAction, JsonElement currentValue, String ... permissions){
        super();
        mCurrentAction = currentAction;
        mCurrentValue = currentValue;
        mPermissions = permissions;

    }

    public OnBoardingAction getCurrentAction(){
        return mCurrentAction;
    }

    public JsonElement getCurrentValue(){
        return mCurrentValue;
    }

    public String[] getPermissions(){
        return mPermissions;
    }

    public boolean shouldRestartOnBoarding(){
        return shouldRestartOnBoarding;
    }


}
