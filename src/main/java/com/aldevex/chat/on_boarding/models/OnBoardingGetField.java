/*
 * Reads a value out of the input by following a list of object keys and passes what it finds to
 * the next action. The key list sits at index 1 of the definition, and parcelling stores the whole
 * definition as JSON text followed by the next action.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.aldevex.chat.exceptions.ChatPermissionException;

public class OnBoardingGetField implements OnBoardingAction {

    private JsonArray definition;
    private OnBoardingAction next;

    public OnBoardingGetField(JsonArray definition, OnBoardingAction next) {
        this.definition = definition;
        this.next = next;
    }

    @Override
    public void evaluate(JsonElement input, ActionCallback callback) throws ChatPermissionException {
        // Follow JSON path
        JsonArray path = definition.get(1).getAsJsonArray();
        // Keys apply only while the current value is an object. With input {"a":{"b":5}}, path
        // ["a","b"] gives 5, and ["a","b","c"] also gives 5 because the remaining key is skipped.
        // Path ["a","x"] gives null.
        for (int i = 0; i < path.size(); i++) {
            String key = path.get(i).getAsString();
            if (input != null && input.isJsonObject()) {
                input = input.getAsJsonObject().get(key);
            }
        }
        if (next == null) {
            throw new ChatPermissionException(true);
        }
        next.evaluate(input, callback);
    }

    @Override
    public ActionType getType() {
        return ActionType.GET_FIELD;
    }

    public static final Parcelable.Creator<OnBoardingGetField> CREATOR
            = new Parcelable.Creator<OnBoardingGetField>() {
        public OnBoardingGetField createFromParcel(Parcel in) {
            JsonParser parser = new JsonParser();
            JsonArray definition = parser.parse(in.readString()).getAsJsonArray();
            OnBoardingAction next = in.readParcelable(OnBoardingAction.class.getClassLoader());

            return new OnBoardingGetField(definition, next);
        }

        public OnBoardingGetField[] newArray(int size) {
            return new OnBoardingGetField[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(definition.toString());
        dest.writeParcelable(next, 0);
    }
}
