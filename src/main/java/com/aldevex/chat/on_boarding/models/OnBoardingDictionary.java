/*
 * Collects values into a JSON object, one field per builder step. buildAction wraps a step that
 * stores its input under the step's field name in the object it was given, then passes that whole
 * object, not the input, to the next action.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.aldevex.chat.exceptions.ChatPermissionException;

public class OnBoardingDictionary extends OnBoardingBuilderAction<JsonObject> {

    public OnBoardingDictionary(JsonArray definition, OnBoardingAction next) {
        super(definition, next);
    }

    /**
     * A key exists only when the builder entry has exactly two elements; element 1 must then be an
     * array whose first string becomes the field name. Any other size yields null.
     */
    @Override
    public JsonArray extractKey(JsonArray builderParams) {
        if (builderParams.size() == 2) {
            return builderParams.get(1).getAsJsonArray();
        }
        return null;
    }

    @Override
    public OnBoardingAction buildAction(JsonArray key, final JsonObject dictionary, final OnBoardingAction next) {
        final String fieldName = key.get(0).getAsString();
        return new OnBoardingUnknown() {
            @Override
            public void evaluate(JsonElement input, ActionCallback callback) throws ChatPermissionException {
                // JsonObject.add replaces an existing field, so a repeated field name keeps the
                // last value stored under it.
                dictionary.add(fieldName, input);

                if (next == null) {
                    throw new ChatPermissionException(true);
                }
                next.evaluate(dictionary, callback);
            }
        };
    }

    @Override
    public JsonObject resolveContext(JsonElement input) {
        return new JsonObject();
    }

    @Override
    public ActionType getType() {
        return ActionType.DICTIONARY;
    }

    public static final Parcelable.Creator<OnBoardingDictionary> CREATOR
            = new Parcelable.Creator<OnBoardingDictionary>() {
        public OnBoardingDictionary createFromParcel(Parcel in) {
            return new OnBoardingDictionary(in);
        }

        public OnBoardingDictionary[] newArray(int size) {
            return new OnBoardingDictionary[size];
        }
    };

    public OnBoardingDictionary(Parcel in) {
        super(in);
    }

}
