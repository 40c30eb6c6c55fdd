/*
 * Stores or clears one string in the application's shared preferences and then continues the
 * chain. An argument array of [_, key] removes the key. An array of [_, key, action] runs that
 * action first, saves the context it produces under the key, and passes that context to next. The
 * arguments are parceled as JSON text and rebuilt through the public constructor.
 */
package com.aldevex.chat.on_boarding.models;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.aldevex.BaseApplication;
import com.aldevex.chat.exceptions.ChatPermissionException;
import com.aldevex.chat.parse.ChatParser;

public class OnBoardingSetPref implements OnBoardingAction {
    OnBoardingAction next;
    JsonArray args;

    public OnBoardingSetPref(JsonArray args, OnBoardingAction next) {
        this.args = args;
        this.next = next;
    }

    /**
     * A null value removes the key; otherwise value.getAsString() is stored, which Gson supports
     * for primitives and single-element arrays. apply() commits the edit asynchronously.
     */
    void savePref(String key, JsonElement value) {
        SharedPreferences preferences =
                BaseApplication.getSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        if (value != null) {
            editor.putString(key, value.getAsString());
        } else {
            editor.remove(key);
        }
        editor.apply();
    }

    @Override
    public void evaluate(JsonElement context, final ActionCallback callback)
            throws ChatPermissionException {
        final String key = args.get(1).getAsString();
        // With no action argument, the key is removed and the unchanged context goes to next.
        if (args.size() < 3) {
            savePref(key, null);
            if (next == null) {
                throw new ChatPermissionException(true);
            } else {
                next.evaluate(context, callback);
            }
        } else {
            // The continuation saves the action's output context, not the original one, and passes
            // that same output to next.
            ChatParser.parseAction(
                    args.get(2).getAsJsonArray(),
                    new OnBoardingUnknown() {
                @Override
                public void evaluate(JsonElement context, ActionCallback callback)
                        throws ChatPermissionException {
                    if (next == null) {
                        throw new ChatPermissionException(true);
                    } else {
                        savePref(key, context);
                        next.evaluate(context, callback);
                    }
                }
            }).evaluate(context, callback);
        }
    }

    @Override
    public ActionType getType() {
        return ActionType.SET_PREF;
    }

    @Override
    public void writeToParcel (Parcel dest, int flags) {
        dest.writeString(args.toString());
        dest.writeParcelable(next, flags);
    }

    @Override
    public int describeContents () {
        return 0;
    }

    public static final Parcelable.Creator<OnBoardingSetPref> CREATOR =
            new Parcelable.Creator<OnBoardingSetPref>() {
        @Override
        public OnBoardingSetPref createFromParcel (Parcel source) {
            // Reads in the order writeToParcel wrote: the argument JSON, then next.
            JsonArray arr = new JsonParser().parse(source.readString()).getAsJsonArray();
            OnBoardingAction next = source.readParcelable(
                    OnBoardingAction.class.getClassLoader());

            return new OnBoardingSetPref(arr, next);
        }

        @Override
        public OnBoardingSetPref[] newArray (int size) {
            return new OnBoardingSetPref[size];
        }
    };
}
