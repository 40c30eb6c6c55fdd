/*
 * Base for the anonymous continuation actions that other actions create inline; they report the
 * UNKNOWN type and parcel nothing.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;

abstract public class OnBoardingUnknown implements OnBoardingAction {
    @Override
    public ActionType getType () {
        return ActionType.UNKNOWN;
    }

    @Override
    public int describeContents () {
        return 0;
    }

    @Override
    public void writeToParcel (Parcel dest, int flags) {
    }
}
