/*
 * Defines the contract for one step of the chat onboarding flow. evaluate receives the current
 * JSON context and reports through ActionCallback, and getType names the step's kind. ActionType
 * maps the wire names used in flow definitions to enum constants.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonElement;
import com.aldevex.chat.exceptions.ChatPermissionException;

public interface OnBoardingAction extends Parcelable {

    interface ActionCallback {
        /**
         * Receives the action that stopped the chain, the JSON context at that point and a
         * showInput flag. The action sheet, buttons and auth-type steps report themselves with
         * true.
         */
        void onActionResult(OnBoardingAction evaluated, JsonElement context, boolean showInput);
    }

    public enum ActionType {
        ACTION_SHEET("action-sheet"),
        ACTIONS("actions"),
        BUTTON("buttons"),
        CHOOSE_AUTH_TYPE("choose-auth-type"),
        CONSTANT("constant"),
        DEEP_LINK_WHEN_COMPLETE("deep-link-when-complete"),
        DICTIONARY("dictionary"),
        EVENT("event"),
        GET_FIELD("get-field"),
        GET_PREF("get-pref"),
        GUESS_NAME("guess-name"),
        IDENTITY("identity"),
        LIST("list"),
        MERGE_DICTIONARIES("merge-dictionaries"),
        MESSAGE("message"),
        REMOVE_FIELDS("remove-fields"),
        REQUEST("http"),
        REQUEST_NO_SCRIPT("http-noscript"),
        SET_FIELDS("set-fields"),
        SET_PREF("set-pref"),
        SUPPORTS("supports"),
        STACKED_BUTTONS("stacked-buttons"),
        TERMINATOR("terminator"),
        UNKNOWN("unknown"),
        USER_INPUT("user-input"),
        WAIT_FOR_FIRST_LAUNCH_DETAILS("wait-for-first-launch-details");

        private String name;

        ActionType(String name) {
            this.name = name;
        }

        /**
         * Searches the constants linearly by wire name: "http" gives REQUEST and "buttons" gives
         * BUTTON. An unmatched name returns null, not UNKNOWN.
         */
        public static ActionType getActionType(String name) {
            for (ActionType type : ActionType.values()) {
                if (type.getName().equals(name)) {
                    return type;
                }
            }
            return null;
        }

        String getName() {
            return name;
        }
    }


    /**
     * Implementations in this package throw ChatPermissionException(true) when they must continue
     * but have no next action.
     */
    void evaluate(JsonElement context, ActionCallback callback) throws ChatPermissionException;

    ActionType getType();

    Creator<OnBoardingAction> CREATOR = new Creator<OnBoardingAction>() {
        @Override
        public OnBoardingAction createFromParcel(Parcel source) {
            return null;
        }

        @Override
        public OnBoardingAction[] newArray(int size) {
            return new OnBoardingAction[size];
        }
    };
}
