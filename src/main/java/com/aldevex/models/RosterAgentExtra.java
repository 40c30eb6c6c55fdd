/*
 * Models one labelled contact row of a roster agent, where an action string such as "tel:..."
 * decides how the row is handled. getActionType takes the text before the first colon and maps it
 * to an Action by exact, case-sensitive name, and getActionTarget and isLinkable build on that
 * result.
 */
package com.aldevex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class RosterAgentExtra implements Parcelable {

    @SerializedName("label")
    private String label;
    @SerializedName("value")
    private String value;
    @SerializedName("action")
    private String action;

    public enum Action {

        EMAIL("mailto"),
        HTTP("http"),
        HTTPS("https"),
        PHONE("tel"),
        UNKNOWN("unknown");

        private String name;

        Action(String name) {
            this.name = name;
        }

        /**
         * Compares against each constant's scheme name, and no match, such as "TEL" in capitals,
         * returns UNKNOWN.
         */
        public static Action getAction(String action) {
            for (Action a : values()) {
                if (action.equals(a.name)) {
                    return a;
                }
            }

            return UNKNOWN;
        }
    }

    protected RosterAgentExtra(Parcel in) {
        label = in.readString();
        value = in.readString();
        action = in.readString();
    }

    public RosterAgentExtra(String label, String value, String action) {
        this.label = label;
        this.value = value;
        this.action = action;
    }

    public Action getActionType() {
        if (action == null) return Action.UNKNOWN;

        String actionText = action;
        if (actionText.contains(":")) {
            actionText = action.substring(0, action.indexOf(":"));
        }

        return Action.getAction(actionText);
    }

    public String getActionTarget() {
        Action action2 = getActionType();
        if (action2 == Action.EMAIL || action2 == Action.PHONE) {
            // Strips the scheme and colon, so "tel:123" gives "123". Web and unknown actions keep
            // their full text, including the scheme.
            return action.replace(action2.name + ":", "");
        } else {
            return action;
        }
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    /**
     * Only http, https and mailto actions count, so tel and unknown do not.
     */
    public boolean isLinkable() {
        Action action = getActionType();
        return action == Action.HTTP || action == Action.HTTPS || action == Action.EMAIL;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(label);
        out.writeString(value);
        out.writeString(action);
    }

    public static final Creator<RosterAgentExtra> CREATOR = new Creator<RosterAgentExtra>() {

        @Override
        public RosterAgentExtra createFromParcel(Parcel source) {
            return new RosterAgentExtra(source);
        }

        @Override
        public RosterAgentExtra[] newArray(int size) {
            return new RosterAgentExtra[size];
        }
    };
}
