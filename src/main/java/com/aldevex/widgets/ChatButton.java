/*
 * A single chat reply option: a label plus the OnBoardingAction it runs. It is built either from a
 * JSON object or directly, and can be written to a Parcel. createView inflates one Button on first
 * use, choosing the highlight layout when a highlight color is set, and reuses it until clearView
 * drops it. onEvent hands incoming JSON to the action, and equality is based on the label and the
 * action.
 */
package com.aldevex.widgets;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.widget.Button;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.aldevex.LayoutIds2;
import com.aldevex.chat.exceptions.ChatPermissionException;
import com.aldevex.chat.on_boarding.models.OnBoardingAction;
import com.aldevex.chat.on_boarding.models.OnBoardingListener;
import com.aldevex.chat.on_boarding.models.OnBoardingTerminator;
import com.aldevex.chat.parse.ChatParser;

public class ChatButton implements OnBoardingListener, Parcelable {
    private String label;
    private OnBoardingAction action;
    private Button button;
    private int highlightColor;

    public ChatButton(JsonObject json, OnBoardingAction parentAction) {
        this(json, parentAction, -1);
    }

    public ChatButton(JsonObject json, OnBoardingAction parentAction, int highlightColor) {
        // "label" must be present. When "action" is absent the button gets an OnBoardingTerminator
        // instead of a null action.
        label = json.get("label").getAsString();

        if (json.has("action")) {
            action = ChatParser.parseAction(json.get("action").getAsJsonArray(), parentAction);
        } else {
            action = new OnBoardingTerminator();
        }

        this.highlightColor = toHighlightColor(highlightColor);
    }

    public ChatButton(String label, OnBoardingAction action) {
        this.label = label;
        this.action = action;
    }

    public ChatButton(String label) {
        this.label = label;
    }

    /**
     * -1 means no highlight and yields 0, which hasHighlight reads as false. Types 0, 1 and 2 map
     * to fixed colors, and any other value maps to white.
     */
    private int toHighlightColor(int highlightType) {
        if (highlightType == -1) {
            return 0;
        }

        if (highlightType == 0) {
            return 0xFFD4D4D4;
        } else if (highlightType == 1) {
            return 0xFFE8E8E8;
        } else if (highlightType == 2) {
            return 0xFFF7F7F7;
        }

        return Color.WHITE;
    }

    public void clearView() {
        button = null;
    }

    public int getHighlightColor() {
        return highlightColor;
    }

    /**
     * The Button is inflated without a parent so the caller can attach it. The text is reset on
     * every call, including when the view is cached.
     */
    public Button createView(LayoutInflater inflater) {
        if (button == null) {
            @SuppressLint("InflateParams")
            Button newButton = (Button) inflater.inflate(hasHighlight() ?
                            LayoutIds2.chat_button_highlight :
                            LayoutIds2.chat_button,
                    null);

            button = newButton;
        }

        button.setText(label);

        return button;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof ChatButton)) {
            return false;
        }

        ChatButton object = (ChatButton) obj;

        // Two null actions count as equal; otherwise the argument's action decides equality, and
        // the labels must also match.
        return (object.action == null ? action == null : object.action.equals(action)) && object.label.equals(label);
    }

    public boolean hasHighlight() {
        return highlightColor != 0;
    }

    @Override
    public int hashCode() {
        int ret = label.hashCode() * 31;

        ret = ret * 31;
        ret += action != null ? action.hashCode() : 0;

        return ret;
    }

    @Override
    public void onEvent(JsonElement js, OnBoardingAction.ActionCallback callback, boolean keepOpen) throws ChatPermissionException {
        // Buttons made from a label alone have a null action, so for them the event is ignored and
        // the callback is never invoked.
        if (action != null) {
            action.evaluate(js, callback);
        }
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        // Only the label and the action are written. CREATOR rebuilds through the two-argument
        // constructor, so a restored button has highlightColor 0 and no cached view.
        out.writeString(label);

        out.writeParcelable(action, flags);
    }

    public static final Parcelable.Creator<ChatButton> CREATOR
            = new Parcelable.Creator<ChatButton>() {
        public ChatButton createFromParcel(Parcel in) {
            String label = in.readString();
            OnBoardingAction action = in.readParcelable(OnBoardingAction.class.getClassLoader());

            return new ChatButton(label, action);
        }

        public ChatButton[] newArray(int size) {
            return new ChatButton[size];
        }
    };
}
