/*
 * Marks the end of an action chain: evaluating it only reports itself to the callback with the
 * unchanged context. It has no state, so nothing is parceled and the creator returns a fresh
 * instance.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonElement;
import com.aldevex.chat.exceptions.ChatPermissionException;

public class OnBoardingTerminator implements OnBoardingAction {
    @Override
    public void evaluate (JsonElement context, ActionCallback callback)
            throws ChatPermissionException {
        callback.onActionResult(this, context, true);
    }

    @Override
    public ActionType getType () {
        // OnBoardingRequest.onEvent checks for this type to stop a required chain without
        // evaluating it.
        return ActionType.TERMINATOR;
    }

    @Override
    public int describeContents () {
        return 0;
    }

    @Override
    public void writeToParcel (Parcel dest, int flags) {
    }

    public final static Parcelable.Creator<OnBoardingTerminator> CREATOR =
            new Parcelable.Creator<OnBoardingTerminator>() {
        @Override
        public OnBoardingTerminator createFromParcel (Parcel source) {
            return new OnBoardingTerminator();
        }

        @Override
        public OnBoardingTerminator[] newArray (int size) {
            return new OnBoardingTerminator[size];
        }
    };
}
