/*
 * Posts a deep link as an event and then continues the chain with the context unchanged. The link
 * is built from element 1 of a definition array or passed in directly. It is parcelled together
 * with the next action.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.aldevex.chat.exceptions.ChatPermissionException;
import com.aldevex.events.EventBusHelper;
import com.aldevex.models.DeepLink;

public class OnBoardingDeepLink implements OnBoardingAction {

    private final OnBoardingAction next;
    private final DeepLink deepLink;

    public OnBoardingDeepLink(JsonArray array, OnBoardingAction next) {
        deepLink = new DeepLink(array.get(1).getAsString());
        this.next = next;
    }

    public OnBoardingDeepLink(DeepLink deepLink, OnBoardingAction next) {
        this.deepLink = deepLink;
        this.next = next;
    }

    @Override
    public void evaluate(JsonElement context, ActionCallback callback) throws ChatPermissionException {
        // next is checked first, so a missing next action throws ChatPermissionException(true) and
        // the link is never posted. Otherwise the link is posted before the next action runs.
        if (next == null) {
            throw new ChatPermissionException(true);
        } else {
            EventBusHelper.postSticky(deepLink);
            next.evaluate(context, callback);
        }
    }

    @Override
    public ActionType getType() {
        return ActionType.DEEP_LINK_WHEN_COMPLETE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Link first, then next; createFromParcel reads them back in this order.
        dest.writeParcelable(deepLink, flags);
        dest.writeParcelable(next, flags);
    }

    public static final Creator<OnBoardingDeepLink> CREATOR = new Creator<OnBoardingDeepLink>() {
        @Override
        public OnBoardingDeepLink createFromParcel(Parcel source) {
            DeepLink deepLink = source.readParcelable(DeepLink.class.getClassLoader());
            OnBoardingAction next = source.readParcelable(OnBoardingDeepLink.class.getClassLoader());
            return new OnBoardingDeepLink(deepLink, next);
        }

        @Override
        public OnBoardingDeepLink[] newArray(int size) {
            return new OnBoardingDeepLink[size];
        }
    };
}
