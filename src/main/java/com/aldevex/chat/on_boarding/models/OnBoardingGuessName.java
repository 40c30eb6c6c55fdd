/*
 * Tries to fill in the user's name from the device's contact profile and passes the result on as a
 * JSON object. Reading contacts needs READ_CONTACTS. If that permission has never been asked for,
 * evaluation stops by throwing an exception that carries this action and its input. A refused
 * permission or missing names instead lead on with an empty object. Only the next action is
 * parcelled.
 */
package com.aldevex.chat.on_boarding.models;

import android.Manifest;
import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.aldevex.BaseApplication;
import com.aldevex.chat.ContactLookup;
import com.aldevex.chat.exceptions.ChatPermissionException;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.util.PermissionHelper;

public class OnBoardingGuessName implements OnBoardingAction {

    private OnBoardingAction next;

    public OnBoardingGuessName(OnBoardingAction next) {
        this.next = next;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void evaluate(JsonElement input, ActionCallback callback) throws ChatPermissionException {
        String[] names;
        try {
            // requirePermissions reports a refused permission through PermissionDeniedException,
            // which is caught below.
            PermissionHelper.requirePermissions(Manifest.permission.READ_CONTACTS);
            names = ContactLookup.getProfileNames(BaseApplication.getApp());
        } catch (PermissionDeniedException e) {
            // Once the permission has been asked for and is still refused, the step does not ask
            // again and continues without a name.
            if (!PermissionHelper.hasAskedPermission(Manifest.permission.READ_CONTACTS)) {
                throw new ChatPermissionException(this, input, Manifest.permission.READ_CONTACTS);
            }

            if (next == null) {
                throw new ChatPermissionException(true);
            }

            next.evaluate(new JsonObject(), callback);
            return;
        }

        if (names == null) {
            if (next == null) {
                throw new ChatPermissionException(true);
            }

            next.evaluate(new JsonObject(), callback);
            return;
        }

        // One name becomes "full-name". For ["Ann","Lee"] the result is
        // {"first-name":"Ann","last-name":"Lee"}, and names past the second are dropped.
        JsonObject profile = new JsonObject();
        if (names.length == 1) {
            profile.add("full-name", new JsonPrimitive(names[0]));
        }
        else  {
            profile.add("first-name", new JsonPrimitive(names[0]));
            if (names.length > 1) {
                profile.add("last-name", new JsonPrimitive(names[1]));
            }
        }

        if (next == null) {
            throw new ChatPermissionException(true);
        }
        next.evaluate(profile, callback);
    }

    @Override
    public ActionType getType() {
        return ActionType.GUESS_NAME;
    }

    public static final Parcelable.Creator<OnBoardingGuessName> CREATOR
            = new Parcelable.Creator<OnBoardingGuessName>() {
        public OnBoardingGuessName createFromParcel(Parcel in) {
            return new OnBoardingGuessName(in);
        }

        public OnBoardingGuessName[] newArray(int size) {
            return new OnBoardingGuessName[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(next, flags);
    }

    /**
     * Reads back the single next action written by writeToParcel.
     */
    protected OnBoardingGuessName(Parcel in) {
        next = in.readParcelable(OnBoardingAction.class.getClassLoader());
    }

}
