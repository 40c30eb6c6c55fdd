/*
 * Writes an incoming value into a JSON object at a nested key path and passes the updated object
 * to the next action. The builder base class supplies the key path, starting object and next
 * action to buildAction. The action it returns keeps the object in the fields member and replaces
 * it on each evaluation, so successive values accumulate. The object is parceled as a JSON string
 * after the base class's own data.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.aldevex.chat.exceptions.ChatPermissionException;

/**
 * Sets fields in a JsonObject, starting from an empty one when the context is not an object.
 */
public class OnBoardingSetFields extends OnBoardingBuilderAction<JsonObject> {
    JsonObject fields;

    public OnBoardingSetFields(JsonArray args, OnBoardingAction next) {
        super(args, next);
    }

    /**
     * A primitive at index 1 wraps the whole argument array as ["constant", context]. Otherwise
     * index 1 must itself be an array and is returned as is.
     */
    @Override
    public JsonArray extractKey(JsonArray context) {
        if (context.get(1).isJsonPrimitive()) {
            JsonArray path = new JsonArray();
            path.add(new JsonPrimitive("constant"));
            path.add(context);
            return path;
        } else {
            return context.get(1).getAsJsonArray();
        }
    }

    /**
     * Returns a copy of current with value set at path[start..]; for example current
     * {"a":{"b":1}}, path ["a","c"] and value 2 give {"a":{"b":1,"c":2}}. A non-object child on
     * the path is replaced by a fresh object. A null or JsonNull value removes the last key
     * instead of setting it.
     */
    JsonElement applyNested(JsonObject current, JsonArray path, JsonElement value, int start) {
        // Reached the end of the key path
        if (start == path.size()) {
            return value;
        }

        // Get a deep copy of the JsonObject so we don't change current
        Gson gson = new Gson();
        String json = gson.toJson(current);
        JsonParser parser = new JsonParser();
        JsonObject newDown = parser.parse(json).getAsJsonObject();

        String key = path.get(start).getAsString();
        JsonElement upDown;
        if (current.has(key)) {
            JsonElement child = current.get(key);
            if (child.isJsonObject()) {
                upDown = applyNested(child.getAsJsonObject(), path, value, start + 1);
                newDown.remove(key);
            } else {
                upDown = applyNested(new JsonObject(), path, value, start + 1);
                newDown.remove(key);
            }
        } else {
            upDown = applyNested(new JsonObject(), path, value, start + 1);
        }

        if ((upDown != null) && !upDown.isJsonNull()) {
            newDown.add(key, upDown);
        }

        return newDown;
    }

    @Override
    public OnBoardingAction buildAction(JsonArray keyPath,
                                        JsonObject fields,
                                        OnBoardingAction next) {
        this.fields = fields;
        JsonArray keys = keyPath.get(0).getAsJsonArray();
        return new OnBoardingUnknown() {
            @Override
            public void evaluate(JsonElement key, ActionCallback callback)
                    throws ChatPermissionException {
                if (next == null) {
                    throw new ChatPermissionException(true);
                } else {
                    // The evaluated element is the value to store, not a key. With an empty key
                    // list, applyNested returns that value itself, which must then be an object
                    // for getAsJsonObject.
                    OnBoardingSetFields.this.fields =
                            applyNested(OnBoardingSetFields.this.fields,
                                    keys, key, 0).getAsJsonObject();
                    next.evaluate(OnBoardingSetFields.this.fields, callback);
                }
            }
        };
    }

    @Override
    public JsonObject resolveContext(JsonElement context) {
        if (context.isJsonObject()) {
            return context.getAsJsonObject();
        } else {
            return new JsonObject();
        }
    }

    @Override
    public ActionType getType() {
        return ActionType.SET_FIELDS;
    }

    @Override
    public void writeToParcel (Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(fields != null ? fields.toString() : null);
    }

    protected OnBoardingSetFields(Parcel in) {
        super(in);
        String fieldsJson = in.readString();
        if (fieldsJson != null) {
            JsonParser parser = new JsonParser();
            fields = parser.parse(fieldsJson).getAsJsonObject();
        }
    }

    public static final Parcelable.Creator<OnBoardingSetFields> CREATOR =
            new Parcelable.Creator<OnBoardingSetFields>() {
        @Override
        public OnBoardingSetFields createFromParcel(Parcel source) {
            return new OnBoardingSetFields(source);
        }

        @Override
        public OnBoardingSetFields[] newArray(int size) {
            return new OnBoardingSetFields[size];
        }
    };
}
