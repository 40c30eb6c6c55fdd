/*
 * Replaces the context with a fixed JSON value and hands it to the next action, so later steps see
 * that value whatever came before. OnBoardingBuilderAction uses it to restore its original context
 * in front of each built step. The value is parcelled as JSON text and parsed back on restore.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.aldevex.chat.exceptions.ChatPermissionException;

public class OnBoardingConstant implements OnBoardingAction {

    private final JsonElement value;
    private final OnBoardingAction next;

    public OnBoardingConstant(JsonElement value, OnBoardingAction next) {
        this.value = value;
        this.next = next;
    }

    @Override
    public void evaluate(JsonElement context, ActionCallback callback) throws ChatPermissionException {
        // The incoming context is ignored. With no next action, ChatPermissionException(true) is
        // thrown instead.
        if (next != null) {
            next.evaluate(value, callback);
        } else {
            throw new ChatPermissionException(true);
        }
    }

    @Override
    public ActionType getType() {
        return ActionType.CONSTANT;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(value.toString());
        dest.writeParcelable(next, 0);
    }

    public static final Creator<OnBoardingConstant> CREATOR = new Creator<OnBoardingConstant>() {
        @Override
        public OnBoardingConstant createFromParcel(Parcel source) {
            JsonParser parser = new JsonParser();
            JsonElement value = parser.parse(source.readString());
            OnBoardingAction next = source.readParcelable(OnBoardingAction.class.getClassLoader());
            return new OnBoardingConstant(value, next);
        }

        @Override
        public OnBoardingConstant[] newArray(int size) {
            return new OnBoardingConstant[size];
        }
    };
}
