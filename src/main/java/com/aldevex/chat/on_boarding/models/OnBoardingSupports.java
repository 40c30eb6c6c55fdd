/*
 * Implements a supports action that picks the first branch whose required capability keys are all
 * recognized here, and otherwise falls back to the next action. A static set holds every
 * recognized key, built once from the action, action-sheet and event enums plus the Android
 * platform key. evaluate scans the JSON argument entries, passes the chosen branch to ChatParser
 * with next as its continuation, and runs the result. writeToParcel and CREATOR must keep the same
 * order: args as a JSON string, then next.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.aldevex.chat.exceptions.ChatPermissionException;
import com.aldevex.chat.parse.ChatParser;

import java.util.HashSet;
import java.util.Set;

public class OnBoardingSupports implements OnBoardingAction {
    /**
     * Holds plain action names, "action-sheet/<name>" and "event/<name>" entries, and
     * "platform/android"; it is filled once in the static block and only read afterwards.
     */
    private static final Set<String> supportedKeys = new HashSet<>();

    static {
        for (ActionType a : ActionType.values()) {
            supportedKeys.add(a.getName());
        }

        for (OnBoardingActionSheet.ActionSheetType a : OnBoardingActionSheet.ActionSheetType.values()) {
            supportedKeys.add(String.format("action-sheet/%s", a.getName()));
        }

        for (OnBoardingEvent.EventTarget e : OnBoardingEvent.EventTarget.values()) {
            supportedKeys.add(String.format("event/%s", e.getName()));
        }

        supportedKeys.add("platform/android");
    }

    private JsonArray args;
    private OnBoardingAction next;

    public OnBoardingSupports(JsonArray args, OnBoardingAction next) {
        this.args = args;
        this.next = next;
    }

    private boolean isSupported(String key) {
        return supportedKeys.contains(key);
    }

    @Override
    public void evaluate(JsonElement context, ActionCallback callback)
            throws ChatPermissionException {
        OnBoardingAction actionToEvaluate = next;

        // Index 0 is skipped, so branches start at 1; entries that are not two-element arrays,
        // such as [keys, action, extra], are ignored.
        for (int i = 1; i < args.size(); i++) {
            if (args.get(i).getAsJsonArray().size() != 2) {
                continue;
            }

            JsonArray supportKeysArg = args.get(i).getAsJsonArray();
            JsonArray listOfKeys = supportKeysArg.get(0).getAsJsonArray();
            JsonArray actionArg = args.get(i).getAsJsonArray().get(1).getAsJsonArray();

            // Starts true, so an empty key list counts as supported; any unknown key stops the
            // check and rejects the branch.
            boolean supported = true;
            for (int j = 0; j < listOfKeys.size(); ++j) {
                supported = isSupported(listOfKeys.get(j).getAsString());
                if (!supported) {
                    break;
                }
            }

            if (supported) {
                // Only the first fully supported branch is parsed, with next passed in as its
                // continuation.
                actionToEvaluate = ChatParser.parseAction(actionArg, actionToEvaluate);
                break;
            }
        }

        // A null here means no branch matched and next is null, or parsing yielded no action.
        if (actionToEvaluate == null) {
            throw new ChatPermissionException(true);
        }
        actionToEvaluate.evaluate(context, callback);
    }

    @Override
    public ActionType getType() {
        return ActionType.SUPPORTS;
    }

    @Override
    public int describeContents () {
        return 0;
    }

    @Override
    public void writeToParcel (Parcel dest, int flags) {
        dest.writeString(args.toString());
        dest.writeParcelable(next, flags);
    }

    public static final Parcelable.Creator<OnBoardingSupports> CREATOR =
            new Parcelable.Creator<OnBoardingSupports>() {
        @Override
        public OnBoardingSupports createFromParcel(Parcel source) {
            // Reads the JSON string that writeToParcel wrote first, then next, so both reads
            // follow the write order.
            JsonArray arr = new JsonParser().parse(source.readString()).getAsJsonArray();
            OnBoardingAction next = source.readParcelable(
                    OnBoardingAction.class.getClassLoader());

            return new OnBoardingSupports(arr, next);
        }

        @Override
        public OnBoardingSupports[] newArray(int size) {
            return new OnBoardingSupports[size];
        }
    };
}
