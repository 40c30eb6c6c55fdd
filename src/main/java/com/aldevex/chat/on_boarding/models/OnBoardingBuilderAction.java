/*
 * Base for actions that expand a path description into a chain of steps when evaluated. Subclasses
 * turn the context into data of type T, pick the nested options out of each path entry and build
 * the action for that entry. evaluate links these steps in front of the next action and then
 * starts the resulting chain.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.aldevex.chat.exceptions.ChatPermissionException;
import com.aldevex.chat.parse.ChatParser;

public abstract class OnBoardingBuilderAction<T> implements OnBoardingAction {

    private OnBoardingAction next;
    private JsonArray path;

    public OnBoardingBuilderAction(JsonArray path, OnBoardingAction next) {
        this.path = path;
        this.next = next;
    }

    @Override
    public void evaluate(JsonElement context, ActionCallback callback) throws ChatPermissionException {
        T data = resolveContext(context);
        OnBoardingAction action = next;

        // Walks from the last path entry down to index 1 and skips entry 0, so each new step wraps
        // the chain built so far. For [name, A, B] and next N, the head is a constant over A's
        // parsed options, leading to A's built action, which receives B's chain, which receives N.
        // Each OnBoardingConstant resets the context to the one given here. Entries whose
        // extractKey returns null add nothing, and each entry must be a JSON array.
        for (int i = path.size() - 1; i > 0; --i) {
            JsonArray actionObj = path.get(i).getAsJsonArray();
            JsonArray optionsObj = extractKey(actionObj);
            if (optionsObj != null) {
                action = new OnBoardingConstant(context,
                        ChatParser.parseAction(optionsObj, buildAction(actionObj, data, action))
                );
            }
        }

        action.evaluate(context, callback);
    }

    public abstract JsonArray extractKey(JsonArray actionObj);

    public abstract T resolveContext(JsonElement context);

    public abstract OnBoardingAction buildAction(JsonArray actionObj, T data, OnBoardingAction action);

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path.toString());
        dest.writeParcelable(next, flags);
    }

    /**
     * Reads the path JSON and the next action in the order writeToParcel writes them, for
     * subclasses restoring from a parcel.
     */
    public OnBoardingBuilderAction(Parcel source) {
        String path = source.readString();
        JsonParser parser = new JsonParser();
        this.path = parser.parse(path).getAsJsonArray();
        this.next = source.readParcelable(OnBoardingAction.class.getClassLoader());
    }
}
