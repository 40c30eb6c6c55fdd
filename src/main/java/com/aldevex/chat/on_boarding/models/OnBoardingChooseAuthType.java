/*
 * Presents a choice of authentication type: evaluate reports this step with showInput true, and
 * onEvent continues according to the outcome. Success proceeds to the stored action. Failure runs
 * the alternative action list at index 1 of the definition array with a fresh, empty context.
 * Parcelling stores the definition array as JSON text, then the stored action.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonObject;
import com.aldevex.chat.exceptions.ChatPermissionException;
import com.aldevex.chat.parse.ChatParser;

public class OnBoardingChooseAuthType implements OnBoardingAction, OnBoardingListener {

    /**
     * Used as the next step after success, and as the continuation handed to the alternative list
     * after failure.
     */
    private OnBoardingAction fallbackAction;
    private JsonArray options;

    public OnBoardingChooseAuthType(JsonArray array, OnBoardingAction next) {
        this.options = array;
        this.fallbackAction = next;
    }

    @Override
    public void evaluate(JsonElement context, ActionCallback callback) throws ChatPermissionException {
        callback.onActionResult(this, context, true);
    }

    @Override
    public ActionType getType() {
        return ActionType.CHOOSE_AUTH_TYPE;
    }

    @Override
    public void onEvent(JsonElement context, ActionCallback callback, boolean success) throws ChatPermissionException {
        if (success) {
            if (fallbackAction != null) {
                fallbackAction.evaluate(context, callback);
            } else {
                throw new ChatPermissionException(true);
            }
        } else {
            // Element 1 must be an action array, and its chain continues to fallbackAction. An
            // empty JsonObject replaces the current context, so nothing gathered so far is passed
            // in.
            ChatParser.parseAction(options.get(1).getAsJsonArray(), fallbackAction).evaluate(new JsonObject(), callback);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Definition JSON first, then the action; createFromParcel reads them in this order.
        dest.writeString(options.toString());
        dest.writeParcelable(fallbackAction, flags);
    }

    public static final Creator<OnBoardingChooseAuthType> CREATOR = new Creator<OnBoardingChooseAuthType>() {
        @Override
        public OnBoardingChooseAuthType createFromParcel(Parcel source) {
            JsonParser parser = new JsonParser();
            JsonArray options = parser.parse(source.readString()).getAsJsonArray();
            OnBoardingAction fallbackAction = source.readParcelable(OnBoardingAction.class.getClassLoader());
            return new OnBoardingChooseAuthType(options, fallbackAction);
        }

        @Override
        public OnBoardingChooseAuthType[] newArray(int size) {
            return new OnBoardingChooseAuthType[size];
        }
    };
}
