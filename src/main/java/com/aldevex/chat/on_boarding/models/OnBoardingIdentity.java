/*
 * Passes its input unchanged to the next action, giving the chain a step that does no work of its
 * own. When there is no next action it throws ChatPermissionException(true) instead. Parcelling
 * writes only the next action, and the creator reads it back to build a new instance.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonElement;
import com.aldevex.chat.exceptions.ChatPermissionException;

public class OnBoardingIdentity implements OnBoardingAction {

    private OnBoardingAction next;

    public OnBoardingIdentity(OnBoardingAction next) {
        this.next = next;
    }

    @Override
    public void evaluate(JsonElement input, ActionCallback callback) throws ChatPermissionException {
        if (next == null) {
            throw new ChatPermissionException(true);
        }
        next.evaluate(input, callback);
    }

    @Override
    public ActionType getType() {
        return ActionType.IDENTITY;
    }

    public static final Parcelable.Creator<OnBoardingIdentity> CREATOR
            = new Parcelable.Creator<OnBoardingIdentity>() {
        public OnBoardingIdentity createFromParcel(Parcel in) {
            OnBoardingAction action = in.readParcelable(OnBoardingAction.class.getClassLoader());
            return new OnBoardingIdentity(action);
        }

        public OnBoardingIdentity[] newArray(int size) {
            return new OnBoardingIdentity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The next action is written as a Parcelable, so the rest of the chain is written through
        // each link's own writeToParcel.
        dest.writeParcelable(next, flags);
    }

}
