/*
 * Combines JSON objects into one: each builder step copies every field of its input into the
 * object it was given and passes that object to the next action. The key is the whole builder
 * entry, and resolveContext supplies a new empty object.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.aldevex.chat.exceptions.ChatPermissionException;

import java.util.Map;

public class OnBoardingMergeDictionaries extends OnBoardingBuilderAction<JsonObject> {

    public OnBoardingMergeDictionaries(JsonArray definition, OnBoardingAction next) {
        super(definition, next);
    }

    @Override
    public OnBoardingAction buildAction(JsonArray key, final JsonObject mergeObject, final OnBoardingAction next) {
        return new OnBoardingUnknown() {
            @Override
            public void evaluate(JsonElement input, ActionCallback callback) throws ChatPermissionException {
                // Merge the object we are building with the input provided
                if (input.isJsonObject()) {
                    // Later fields win: with {"a":1} built so far and input {"a":2,"b":3}, the
                    // result is {"a":2,"b":3}.
                    for (Map.Entry<String, JsonElement> entry : input.getAsJsonObject().entrySet()) {
                        mergeObject.add(entry.getKey(), entry.getValue());
                    }
                }
                // Input that is not an object adds nothing, yet the merged object is still
                // forwarded; next must be non-null because it is called directly.
                next.evaluate(mergeObject, callback);
            }
        };
    }

    @Override
    public JsonArray extractKey(JsonArray builderParams) {
        return builderParams;
    }

    @Override
    public JsonObject resolveContext(JsonElement input) {
        return new JsonObject();
    }

    @Override
    public ActionType getType() {
        return ActionType.MERGE_DICTIONARIES;
    }

    public static final Parcelable.Creator<OnBoardingMergeDictionaries> CREATOR
            = new Parcelable.Creator<OnBoardingMergeDictionaries>() {
        public OnBoardingMergeDictionaries createFromParcel(Parcel in) {
            return new OnBoardingMergeDictionaries(in);
        }

        public OnBoardingMergeDictionaries[] newArray(int size) {
            return new OnBoardingMergeDictionaries[size];
        }
    };

    public OnBoardingMergeDictionaries(Parcel in) {
        super(in);
    }

}
