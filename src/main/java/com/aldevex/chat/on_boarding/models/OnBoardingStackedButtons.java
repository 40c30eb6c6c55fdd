/*
 * Turns a list of button specifications into ChatButton objects that all receive the same next
 * action, then reports itself to the callback. Only the buttons are parceled; next is handed to
 * each button and not kept here.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.aldevex.chat.exceptions.ChatPermissionException;
import com.aldevex.widgets.ChatButton;

import java.util.ArrayList;
import java.util.List;

public class OnBoardingStackedButtons implements OnBoardingAction {
    private List<ChatButton> buttons = new ArrayList<>();

    /**
     * Index 0 is skipped and non-object entries are dropped, but each button's index is its
     * position minus one. For example, [_, {a}, "x", {b}] yields indices 0 and 2.
     */
    public OnBoardingStackedButtons(JsonArray buttonList, OnBoardingAction next) {
        for (int i = 1; i < buttonList.size(); ++i) {
            JsonElement buttonArguments = buttonList.get(i);
            if (buttonArguments.isJsonObject()) {
                ChatButton button = new ChatButton(buttonArguments.getAsJsonObject(), next, i - 1);
                buttons.add(button);
            }
        }
    }

    public List<ChatButton> getButtons() {
        return buttons;
    }

    @Override
    public void evaluate (JsonElement context, ActionCallback callback)
            throws ChatPermissionException {
        // Evaluation never calls next itself; only the buttons received next.
        callback.onActionResult(this, context, true);
    }

    @Override
    public ActionType getType () {
        return ActionType.STACKED_BUTTONS;
    }

    @Override
    public int describeContents () {
        return 0;
    }

    @Override
    public void writeToParcel (Parcel dest, int flags) {
        dest.writeTypedList(buttons);
    }

    protected OnBoardingStackedButtons(Parcel in) {
        // Reads back the list written by writeTypedList using ChatButton.CREATOR.
        this.buttons = in.createTypedArrayList(ChatButton.CREATOR);
    }

    public static final Parcelable.Creator<OnBoardingStackedButtons> CREATOR =
            new Parcelable.Creator<OnBoardingStackedButtons>() {
        @Override
        public OnBoardingStackedButtons createFromParcel (Parcel source) {
            return new OnBoardingStackedButtons(source);
        }

        @Override
        public OnBoardingStackedButtons[] newArray (int size) {
            return new OnBoardingStackedButtons[size];
        }
    };
}
