/*
 * Sends an analytics event during onboarding and then continues the chain with the unchanged
 * input. The definition holds the event name at index 1 and, optionally, a nested action
 * definition at index 2. When that nested definition is present, it is parsed at evaluation time,
 * and its output becomes the event options that decide the targets and parameters. Without it, a
 * bare event is tracked under the "onboarding" category. Parcelling writes the name, the nested
 * definition as JSON text and the next action, and the creator reads them back in that order.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.chat.exceptions.ChatPermissionException;
import com.aldevex.chat.parse.ChatParser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class OnBoardingEvent implements OnBoardingAction {

    /**
     * Maps names found in the options' "targets" array to a tracking route; names must match these
     * lowercase strings exactly.
     */
    public enum EventTarget {
        FLURRY("flurry"),
        GOOGLE("google");

        private String mName;

        EventTarget(String name) {
            mName = name;
        }

        String getName() {
            return mName;
        }
    }

    String eventName;
    JsonArray params;
    OnBoardingAction next;

    /**
     * Index 1 must be a string. When index 2 is absent or not an array, params stays empty, which
     * later selects the bare event path.
     */
    public OnBoardingEvent(JsonArray params, OnBoardingAction next) {
        this.next = next;
        this.eventName = params.get(1).getAsString();

        if (params.size() > 2 && params.get(2).isJsonArray()) {
            this.params = params.get(2).getAsJsonArray();
        }
        else {
            this.params = new JsonArray();
        }
    }

    /**
     * Flattens a JSON object into string pairs for tracking: primitives use their string form, so
     * 1 becomes "1". Null or non-object data gives an empty map, and JSON null values are not
     * primitives, so they arrive as the text null.
     */
    Map<String, String> buildParams(JsonElement data) {
        Map<String, String> paramMap = new HashMap<>();
        if (data == null || !data.isJsonObject()) {
            return paramMap;
        }
        Iterator<Map.Entry<String, JsonElement>> iterator = data.getAsJsonObject().entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, JsonElement> entry = iterator.next();

            if (entry.getValue().isJsonPrimitive()) {
                paramMap.put(entry.getKey(), entry.getValue().getAsString());
            }
            else {
                // nested values are sent as their JSON string representation
                paramMap.put(entry.getKey(), entry.getValue().toString());
            }
        }
        return paramMap;
    }

    @Override
    public void evaluate(final JsonElement input, final ActionCallback callback) throws ChatPermissionException {
        if (params.size() > 0) {
            // The continuation runs after the nested action produces the options; it tracks the
            // event and then calls next with the original input, not with the options.
            OnBoardingAction action = ChatParser.parseAction(params, new OnBoardingUnknown() {
                @Override
                public void evaluate(JsonElement eventOptions, final ActionCallback actionCallback) throws ChatPermissionException {

                    if (eventOptions != null && eventOptions.isJsonObject() && eventOptions.getAsJsonObject().has("targets")
                            && eventOptions.getAsJsonObject().get("targets").isJsonArray()) {

                        JsonArray targets = eventOptions.getAsJsonObject().get("targets").getAsJsonArray();
                        // Removing "targets" changes the options object itself, so the target list
                        // is not sent as a parameter on the flurry route.
                        eventOptions.getAsJsonObject().remove("targets");

                        for (int i = 0; i < targets.size(); i++) {
                            String targetName = targets.get(i).getAsString();
                            // Each target is handled in turn; a repeated name tracks twice and
                            // unknown names are skipped.
                            if (targetName.equals(EventTarget.FLURRY.getName())) {
                                Map<String, String> params = buildParams(eventOptions);
                                HsAnalytics.trackEvent("onboarding", eventName, null, null, params);
                            }
                            else if (targetName.equals(EventTarget.GOOGLE.getName())) {
                                // For options {"targets":["google"],"category":"c","action":"a"}
                                // this sends trackEvent("c", "a", null); without both category and
                                // action nothing is sent for this target.
                                String category = null;
                                if (eventOptions.getAsJsonObject().has("category")) {
                                    category = eventOptions.getAsJsonObject().get("category").getAsString();
                                }
                                String action = null;
                                if (eventOptions.getAsJsonObject().has("action")) {
                                    action = eventOptions.getAsJsonObject().get("action").getAsString();
                                }
                                String label = null;
                                if (eventOptions.getAsJsonObject().has("label")) {
                                    label = eventOptions.getAsJsonObject().get("label").getAsString();
                                }

                                if (category != null && action != null) {
                                    HsAnalytics.trackEvent(category, action, label);
                                }
                            }
                        }
                    }
                    else {
                        // Options without a targets array fall back to the flurry-style event,
                        // with every field as a parameter.
                        Map<String, String> params = buildParams(eventOptions);
                        HsAnalytics.trackEvent("onboarding", eventName, null, null, params);
                    }

                    if (next == null) {
                        throw new ChatPermissionException(true);
                    }
                    next.evaluate(input, actionCallback);
                }
            });
            action.evaluate(input, callback);
        }
        else {
            // Here the next check comes before tracking, so a missing next sends no event.
            if (next == null) {
                throw new ChatPermissionException(true);
            }

            HsAnalytics.trackEvent("onboarding", eventName);
            next.evaluate(input, callback);
        }
    }

    @Override
    public ActionType getType() {
        return ActionType.EVENT;
    }

    public static final Parcelable.Creator<OnBoardingEvent> CREATOR
            = new Parcelable.Creator<OnBoardingEvent>() {
        public OnBoardingEvent createFromParcel(Parcel in) {
            String eventName = in.readString();
            JsonParser parser = new JsonParser();
            JsonArray params = parser.parse(in.readString()).getAsJsonArray();
            OnBoardingAction next = in.readParcelable(OnBoardingAction.class.getClassLoader());
            return new OnBoardingEvent(eventName, params, next);
        }

        public OnBoardingEvent[] newArray(int size) {
            return new OnBoardingEvent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(eventName);
        dest.writeString(params.toString());
        dest.writeParcelable(next, flags);
    }

    /**
     * Used by the creator to restore the fields directly, without reading a definition array
     * again.
     */
    OnBoardingEvent(String eventName, JsonArray params, OnBoardingAction next) {
        this.eventName = eventName;
        this.params = params;
        this.next = next;
    }

}
