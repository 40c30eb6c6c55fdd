/*
 * Supplies a wait time for the on-boarding flow until first launch is recorded, then records it.
 * Evaluating it only reports itself to the callback, which can read getWaitTime. onEvent then sets
 * the firstLaunchCompleted preference before continuing with next, so later getWaitTime calls
 * return 0.
 */
package com.aldevex.chat.on_boarding.models;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.aldevex.BaseApplication;
import com.aldevex.branding.AgentUtils;
import com.aldevex.chat.exceptions.ChatPermissionException;

/*
    Applies a wait time until the first launch has been marked completed; once it is (or for
    agent branded apps) no wait applies.
*/
public class OnBoardingWaitForFirstLaunch implements OnBoardingAction, OnBoardingListener {
    private int waitTime;
    private OnBoardingAction next;

    public OnBoardingWaitForFirstLaunch(JsonArray args, OnBoardingAction next) {
        this.next = next;
        // args is [_, waitTime]; the number is kept as given, with no unit conversion.
        waitTime = args.get(1).getAsInt();
    }

    public int getWaitTime() {
        // The preference is read on each call rather than cached, so the result drops to 0 as soon
        // as onEvent has stored the flag. For example, a waitTime of 5 returns 5 before and 0
        // after.
        boolean first = BaseApplication.getSharedPreferences().getBoolean("firstLaunchCompleted", false);
        return (first || AgentUtils.isAgentAppBranded()) ? 0 : waitTime;
    }

    @Override
    public void evaluate(JsonElement context, ActionCallback callback)
            throws ChatPermissionException {
        callback.onActionResult(this, context, true);
    }

    @Override
    public ActionType getType () {
        return ActionType.WAIT_FOR_FIRST_LAUNCH_DETAILS;
    }

    @Override
    public void onEvent(JsonElement context, ActionCallback callback, boolean required) throws ChatPermissionException {
        SharedPreferences preferences = BaseApplication.getSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        // The flag is written before the check on next, so it is recorded even when a missing next
        // makes this throw.
        editor.putBoolean("firstLaunchCompleted", true);
        editor.apply();

        if (next == null) {
            throw new ChatPermissionException(true);
        }

        next.evaluate(context, callback);
    }

    @Override
    public int describeContents () {
        return 0;
    }

    @Override
    public void writeToParcel (Parcel dest, int flags) {
        // Written as waitTime then next, the order the Parcel constructor reads them.
        dest.writeInt(waitTime);
        dest.writeParcelable(next, flags);
    }

    protected OnBoardingWaitForFirstLaunch(Parcel in) {
        waitTime = in.readInt();
        next = in.readParcelable(OnBoardingAction.class.getClassLoader());
    }

    public static final Parcelable.Creator<OnBoardingWaitForFirstLaunch> CREATOR =
            new Parcelable.Creator<OnBoardingWaitForFirstLaunch>() {
        @Override
        public OnBoardingWaitForFirstLaunch createFromParcel(Parcel source) {
            return new OnBoardingWaitForFirstLaunch(source);
        }

        @Override
        public OnBoardingWaitForFirstLaunch[] newArray(int size) {
            return new OnBoardingWaitForFirstLaunch[size];
        }
    };
}
