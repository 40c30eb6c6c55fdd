/*
 * Turns a definition array into chat buttons. When evaluated, it reports itself so the buttons can
 * be shown, and it does not continue the chain from evaluate. Each button receives the next action
 * when created. Parcelling writes the button count followed by each button.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.aldevex.widgets.ChatButton;

import java.util.ArrayList;
import java.util.List;

public class OnBoardingButtons implements OnBoardingAction {

    private List<ChatButton> buttons = new ArrayList<>();

    /**
     * Skips entry 0 and turns each later JSON object into a ChatButton sharing the same next
     * action; non-object entries are ignored. For example, ["buttons", {...}, "x", {...}] yields
     * two buttons.
     */
    public OnBoardingButtons(JsonArray array, OnBoardingAction next) {
        for (int i = 1; i < array.size(); i++) {
            JsonElement button = array.get(i);
            if (button.isJsonObject()) {
                buttons.add(new ChatButton(button.getAsJsonObject(), next));
            }
        }
    }

    public List<ChatButton> getButtons() {
        return buttons;
    }

    @Override
    public void evaluate(JsonElement context, ActionCallback callback) {
        // The chain stops here with showInput true, and no next action is evaluated from this
        // method.
        callback.onActionResult(this, context, true);
    }

    @Override
    public ActionType getType() {
        return ActionType.BUTTON;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(buttons.size());
        for (ChatButton button : buttons) {
            dest.writeParcelable(button, 0);
        }
    }

    OnBoardingButtons(List<ChatButton> buttons) {
        this.buttons = buttons;
    }

    public static final Creator<OnBoardingButtons> CREATOR = new Creator<OnBoardingButtons>() {
        @Override
        public OnBoardingButtons createFromParcel(Parcel source) {
            List<ChatButton> buttons = new ArrayList<>();
            // Reads the count written first, then that many buttons.
            int num = source.readInt();
            for (int i = 0; i < num; ++i) {
                buttons.add((ChatButton)source.readParcelable(ChatButton.class.getClassLoader()));
            }
            return new OnBoardingButtons(buttons);
        }

        @Override
        public OnBoardingButtons[] newArray(int size) {
            return new OnBoardingButtons[size];
        }
    };
}
