/*
 * Deletes fields from a JSON object, at any depth, before passing the same object on. The stored
 * array is the full definition: entries from index 1 onward are key paths whose last key names the
 * field to drop, and index 0 is never read as a path. The input object is changed in place, and
 * parcelling stores the array as JSON text followed by the next action.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.aldevex.chat.exceptions.ChatPermissionException;

public class OnBoardingRemoveFields implements OnBoardingAction {

    private JsonArray path;
    private OnBoardingAction next;

    public OnBoardingRemoveFields(JsonArray path, OnBoardingAction next) {
        this.path = path;
        this.next = next;
    }

    /**
     * Walks every key except the last and returns the object that holds the final field; for path
     * ["a","b","c"] it returns the object at a.b. Each intermediate key must name an object, and a
     * one-key path returns the object itself.
     */
    public JsonElement getNestedObject(JsonObject object, JsonArray path, int i) {
        if (i == path.size() - 1) {
            return object;
        }
        return getNestedObject(object.get(path.get(i).getAsString()).getAsJsonObject(), path, i + 1);
    }

    @Override
    public void evaluate(JsonElement input, ActionCallback callback) throws ChatPermissionException {
        // The check runs before any removal, so without a next action the input is left unchanged.
        if (next == null) {
            throw new ChatPermissionException(true);
        }
        JsonObject object = input.getAsJsonObject();
        // Process the elements in index decreasing order
        for (int i = path.size() - 1; i > 0; i--) {
            JsonArray fieldToRemove = path.get(i).getAsJsonArray();
            JsonElement element = getNestedObject(object, fieldToRemove, 0);

            if (element.isJsonObject()) {
                element.getAsJsonObject().remove(fieldToRemove.get(fieldToRemove.size() - 1).getAsString());
            }
        }

        next.evaluate(object, callback);
    }

    @Override
    public ActionType getType() {
        return ActionType.REMOVE_FIELDS;
    }

    public static final Parcelable.Creator<OnBoardingRemoveFields> CREATOR
            = new Parcelable.Creator<OnBoardingRemoveFields>() {
        public OnBoardingRemoveFields createFromParcel(Parcel in) {
            JsonParser parser = new JsonParser();
            JsonArray fieldsToRemove = parser.parse(in.readString()).getAsJsonArray();
            OnBoardingAction next = in.readParcelable(OnBoardingAction.class.getClassLoader());

            return new OnBoardingRemoveFields(fieldsToRemove, next);
        }

        public OnBoardingRemoveFields[] newArray(int size) {
            return new OnBoardingRemoveFields[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path.toString());
        dest.writeParcelable(next, flags);
    }

}
