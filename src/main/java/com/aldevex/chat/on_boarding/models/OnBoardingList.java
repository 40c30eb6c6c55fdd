/*
 * Collects values into a JSON array. The key is the whole builder entry, and each step built from
 * it appends its input to the array it was given and passes that array on to the next action.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.aldevex.chat.exceptions.ChatPermissionException;

public class OnBoardingList extends OnBoardingBuilderAction<JsonArray> {

    public OnBoardingList(JsonArray definition, OnBoardingAction next) {
        super(definition, next);
    }

    @Override
    public JsonArray extractKey(JsonArray builderParams) {
        return builderParams;
    }

    @Override
    public OnBoardingAction buildAction(JsonArray key, final JsonArray list, final OnBoardingAction next) {
        // next must be non-null here, because the step calls it directly.
        return new OnBoardingUnknown() {
            @Override
            public void evaluate(JsonElement input, ActionCallback callback) throws ChatPermissionException {
                list.add(input);
                next.evaluate(list, callback);
            }
        };
    }

    @Override
    public JsonArray resolveContext(JsonElement input) {
        // Each call yields a new empty array; duplicate values are kept because add appends rather
        // than replaces.
        return new JsonArray();
    }

    @Override
    public ActionType getType() {
        return ActionType.LIST;
    }

    public static final Parcelable.Creator<OnBoardingList> CREATOR
            = new Parcelable.Creator<OnBoardingList>() {
        public OnBoardingList createFromParcel(Parcel in) {
            return new OnBoardingList(in);
        }

        public OnBoardingList[] newArray(int size) {
            return new OnBoardingList[size];
        }
    };

    public OnBoardingList(Parcel in) {
        super(in);
    }

}
