/*
 * Represents an action-sheet step. It can first run a nested action list taken from its
 * definition, then reports itself to the callback with its sheet type, and after the user responds
 * continues through onEvent. The evaluated flag keeps the nested list from running more than once.
 * That flag is parcelled together with the sheet type name, the options JSON and the next action.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.aldevex.chat.exceptions.ChatPermissionException;
import com.aldevex.chat.parse.ChatParser;

public class OnBoardingActionSheet implements OnBoardingAction, OnBoardingListener {

    private OnBoardingAction nextAction;
    private ActionSheetType sheetType;
    private JsonArray options;
    /**
     * Set on the first evaluate that runs the nested options. It stays set afterwards and survives
     * parcelling.
     */
    private boolean evaluated;

    public enum ActionSheetType {
        BROKER_LOGIN("broker-login"),
        CHOOSE_MLS("choose-mls"),
        CONFIRM("phone-number"),
        CREATE_ACCOUNT("create-account"),
        LOGIN("login"),
        MLS_CREDENTIALS("mls-credentials"),
        VERIFY("enter-verification");

        private String mName;

        ActionSheetType(String name) {
            this.mName = name;
        }

        String getName() {
            return mName;
        }

        /**
         * Looks up a sheet type by wire name; CONFIRM matches "phone-number". An unknown name
         * returns null.
         */
        public static ActionSheetType getValue(String name) {
            for(ActionSheetType type : ActionSheetType.values()) {
                if (type.getName().equals(name)) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Expects [name, sheetType, optional nested action array]. Element 1 selects the sheet type,
     * and element 2 is kept as the nested options only when the array has exactly three elements;
     * otherwise the options are empty.
     */
    public OnBoardingActionSheet(JsonArray options, OnBoardingAction next) {
        this.sheetType = ActionSheetType.getValue(options.get(1).getAsString());
        this.nextAction = next;

        if (options.size() == 3) {
            this.options = options.get(2).getAsJsonArray();
        } else {
            this.options = new JsonArray();
        }
    }

    public ActionSheetType getSheetType() {
        return sheetType;
    }

    @Override
    public void evaluate(JsonElement context, ActionCallback callback) throws ChatPermissionException {
        // The first call with non-empty options parses them into a chain whose next action is this
        // sheet. If that chain reaches this sheet again, evaluated is already true, so the call
        // falls through and reports the sheet with showInput true.
        if (!evaluated && options.size() > 0) {
            evaluated = true;
            ChatParser.parseAction(this.options, this).evaluate(context, callback);
        } else {
            callback.onActionResult(this, context, true);
        }
    }

    @Override
    public void onEvent(JsonElement context, ActionCallback callback, boolean success) throws ChatPermissionException {
        if (nextAction != null) {
            nextAction.evaluate(context, callback);
        } else {
            throw new ChatPermissionException(true);
        }
    }

    @Override
    public ActionType getType() {
        return ActionType.ACTION_SHEET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the evaluated flag, the sheet type name, the options as JSON text and then the
        // next action, matching createFromParcel. sheetType must be non-null here because its name
        // is written.
        dest.writeInt(evaluated ? 1 : 0);
        dest.writeString(sheetType.getName());
        dest.writeString(options.toString());
        dest.writeParcelable(nextAction, flags);
    }

    /**
     * Restoring constructor: it takes already parsed options and the saved flag instead of reading
     * them from a definition array.
     */
    OnBoardingActionSheet(String sheetType, JsonArray options, boolean evaluated, OnBoardingAction next) {
        this.sheetType = ActionSheetType.getValue(sheetType);
        this.nextAction = next;
        this.options = options;
        this.evaluated = evaluated;
    }

    public static final Creator<OnBoardingActionSheet> CREATOR = new Creator<OnBoardingActionSheet>() {
        @Override
        public OnBoardingActionSheet createFromParcel(Parcel source) {
            boolean evaluated = source.readInt() == 1;
            String sheetType = source.readString();
            JsonParser parser = new JsonParser();
            JsonArray options = parser.parse(source.readString()).getAsJsonArray();
            OnBoardingAction next = source.readParcelable(OnBoardingAction.class.getClassLoader());
            return new OnBoardingActionSheet(sheetType,
                    options,
                    evaluated,
                    next);
        }

        @Override
        public OnBoardingActionSheet[] newArray(int size) {
            return new OnBoardingActionSheet[size];
        }
    };
}
