/*
 * Reads a string from the application's shared preferences and passes it to the next action,
 * ignoring its own input. The key comes from index 1 of the definition; parcelling stores only the
 * key and the next action, and the creator rebuilds the object through the package-private
 * constructor.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;
import com.aldevex.BaseApplication;
import com.aldevex.chat.exceptions.ChatPermissionException;

public class OnBoardingGetPref implements OnBoardingAction {

    private String prefKey;
    private OnBoardingAction next;

    public OnBoardingGetPref(JsonArray definition, OnBoardingAction next) {
        prefKey = definition.get(1).getAsString();
        this.next = next;
    }

    @Override
    public void evaluate(JsonElement input, ActionCallback callback) throws ChatPermissionException {
        // With a null default, an absent key yields null here, while a value stored under the key
        // with another type makes getString throw.
        String prefValue = BaseApplication.getSharedPreferences().getString(prefKey, null);
        JsonElement output;
        // A missing preference becomes JsonNull rather than a Java null, so later steps receive a
        // JSON element either way.
        if (prefValue == null) {
            output = JsonNull.INSTANCE;
        }
        else {
            output = new JsonPrimitive(prefValue);
        }

        if (next == null) {
            throw new ChatPermissionException(true);
        }
        next.evaluate(output, callback);
    }

    @Override
    public ActionType getType() {
        return ActionType.GET_PREF;
    }

    public static final Parcelable.Creator<OnBoardingGetPref> CREATOR
            = new Parcelable.Creator<OnBoardingGetPref>() {
        public OnBoardingGetPref createFromParcel(Parcel in) {
            String prefKey = in.readString();
            OnBoardingAction next = in.readParcelable(OnBoardingAction.class.getClassLoader());
            return new OnBoardingGetPref(prefKey, next);
        }

        public OnBoardingGetPref[] newArray(int size) {
            return new OnBoardingGetPref[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(prefKey);
        dest.writeParcelable(next, flags);
    }

    OnBoardingGetPref(String prefKey, OnBoardingAction next) {
        this.prefKey = prefKey;
        this.next = next;
    }

}
