/*
 * Describes a step that asks the user for text. It carries the keyboard kind, a validation
 * pattern, a hint, a secure flag, the next action and an optional cancel action. Evaluating it
 * only reports itself to the callback; onEvent later either runs the cancel action or continues
 * with next. The fields are parceled in a fixed order that the creator reads back and passes to
 * the package-private constructor.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.aldevex.chat.exceptions.ChatPermissionException;
import com.aldevex.chat.parse.ChatParser;

public class OnBoardingUserInput implements OnBoardingAction, OnBoardingListener {
    /**
     * These defaults stay whenever the options object is absent or lacks a key: pattern ".*", no
     * hint, the NAME keyboard, and not secure.
     */
    private String validation = ".*";
    private String customHintText = "";
    private KeyboardType keyboard = KeyboardType.NAME;
    private OnBoardingAction next;
    private OnBoardingAction cancelAction;
    private boolean secure;

    public OnBoardingUserInput(JsonArray args, OnBoardingAction next) {
        this.next = next;

        // Options are read only when args has exactly two elements, and the cast requires index 1
        // to be a JSON object.
        if (args.size() == 2) {
            JsonObject options = (JsonObject) args.get(1);
            if (options.has("keyboard")) {
                // An unrecognised keyboard name makes getValue return null, which replaces the
                // NAME default.
                keyboard = KeyboardType.getValue(options.get("keyboard").getAsString());
            }

            if (options.has("secure")) {
                secure = options.get("secure").getAsBoolean();
            }

            if (options.has("cancelAction")) {
                JsonElement cancelActionArgs = options.get("cancelAction");
                if (cancelActionArgs.isJsonArray()) {
                    // The cancel action is parsed with next as its continuation, so it flows back
                    // into the normal chain after running. A non-array value is ignored.
                    cancelAction = ChatParser.parseAction(cancelActionArgs.getAsJsonArray(), this.next);
                }
            }

            if (options.has("validation")) {
                validation = options.get("validation").getAsString();
                // Surrounding slashes are stripped, so "/[0-9]+/" becomes "[0-9]+". A lone "/" is
                // kept because its length is 1.
                if (validation.startsWith("/") && validation.endsWith("/") && validation.length() > 1) {
                    validation = validation.substring(1, validation.length() - 1);
                }
            }

            if (options.has("custom-hint-text")) {
                customHintText = options.get("custom-hint-text").getAsString();
            }
        }
    }

    public String getCustomHintText() {
        return customHintText;
    }

    public KeyboardType getKeyboard() {
        return keyboard;
    }

    public String getValidation() {
        return validation;
    }

    public boolean hasCancelAction() {
        return cancelAction != null;
    }

    public boolean isSecure() {
        return secure;
    }

    @Override
    public void evaluate (JsonElement context, ActionCallback callback)
            throws ChatPermissionException {
        callback.onActionResult(this, context, true);
    }

    @Override
    public ActionType getType () {
        return ActionType.USER_INPUT;
    }

    @Override
    public void onEvent(JsonElement context, ActionCallback callback, boolean required) throws ChatPermissionException {
        // A non-required outcome with a cancel action runs that action from an empty object
        // instead of the entered context. Otherwise next gets the context, and a missing next
        // throws.
        if (!required && cancelAction != null) {
            cancelAction.evaluate(new JsonObject(), callback);
        } else {
            if (next == null) {
                throw new ChatPermissionException(true);
            }

            next.evaluate(context, callback);
        }
    }

    @Override
    public int describeContents () {
        return 0;
    }

    @Override
    public void writeToParcel (Parcel dest, int flags) {
        // This order must match createFromParcel exactly; the keyboard is stored by its name and
        // looked up again with getValue.
        dest.writeInt(secure ? 1 : 0);
        dest.writeString(validation);
        dest.writeString(customHintText);
        dest.writeString(keyboard.getName());
        dest.writeParcelable(next, flags);
        dest.writeParcelable(cancelAction, flags);
    }

    OnBoardingUserInput(boolean secure, String validation,
                        String customHintText, KeyboardType keyboard,
                        OnBoardingAction next,
                        OnBoardingAction cancelAction) {
        this.secure = secure;
        this.validation = validation;
        this.customHintText = customHintText;
        this.keyboard = keyboard;
        this.next = next;
        this.cancelAction = cancelAction;
    }

    public final static Parcelable.Creator<OnBoardingUserInput> CREATOR =
            new Parcelable.Creator<OnBoardingUserInput>() {
        @Override
        public OnBoardingUserInput createFromParcel (Parcel source) {
            boolean secure = source.readInt() == 1;
            String validation = source.readString();
            String customHintText = source.readString();
            KeyboardType keyboard = KeyboardType.getValue(source.readString());
             OnBoardingAction next = source.readParcelable(
                     OnBoardingAction.class.getClassLoader());
            OnBoardingAction cancelAction = source.readParcelable(
                    OnBoardingAction.class.getClassLoader());

             return new OnBoardingUserInput(secure, validation, customHintText,
                     keyboard, next, cancelAction);
        }

        @Override
        public OnBoardingUserInput[] newArray (int size) {
            return new OnBoardingUserInput[size];
        }
    };

    public enum KeyboardType {
        EMAIL("email"), NAME("name"),
        NUMBER("number"), PHONE("phone"), STANDARD("standard");

        private String mName;

        KeyboardType(String name) {
            mName = name;
        }

        String getName() {
            return mName;
        }

        /**
         * Linear search by name; returns null when none matches, including for a null name.
         */
        public static KeyboardType getValue(String name) {
            KeyboardType[] keyboards = KeyboardType.values();
            for (KeyboardType keyboard : keyboards) {
                if (keyboard.getName().equals(name)) {
                    return keyboard;
                }
            }
            return null;
        }
    }
}
