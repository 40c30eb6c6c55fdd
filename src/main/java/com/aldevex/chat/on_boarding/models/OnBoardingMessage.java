/*
 * Turns an onboarding step into a chat message from the support participant, whose text is index 1
 * of the definition and whose id is a random UUID. Evaluation does not continue the chain by
 * itself: it hands the message to the callback. The chain resumes only when onEvent is called,
 * which forwards that input to the next action. Parcelling writes the text, message id, sent time
 * in milliseconds and next action, in the order the creator reads them.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.exceptions.ChatPermissionException;
import com.aldevex.chat.models.ChatMessage;

import java.util.Date;
import java.util.UUID;

public class OnBoardingMessage extends ChatMessage implements OnBoardingAction, OnBoardingListener {

    private OnBoardingAction mNext;

    public OnBoardingMessage(JsonArray definition, OnBoardingAction next) {
        super(ChatService.getSupportParticipant(), definition.get(1).getAsString(), UUID.randomUUID().toString());
        mNext = next;
    }

    @Override
    public void evaluate(JsonElement input, ActionCallback callback) throws ChatPermissionException {
        callback.onActionResult(this, input, true);
    }

    @Override
    public void onEvent(JsonElement input, ActionCallback callback, boolean success) throws ChatPermissionException {

        // The success flag is not consulted; any call to onEvent moves on to the next action.
        if (mNext == null) {
            throw new ChatPermissionException(true);
        }

        mNext.evaluate(input, callback);
    }

    public int getCharacterCount() {
        return getText().length();
    }

    @Override
    public ActionType getType() {
        return ActionType.MESSAGE;
    }

    public static final Parcelable.Creator<OnBoardingMessage> CREATOR
            = new Parcelable.Creator<OnBoardingMessage>() {
        public OnBoardingMessage createFromParcel(Parcel in) {
            String message = in.readString();
            String messageId = in.readString();
            Date sentTime = new Date(in.readLong());
            OnBoardingAction next = in.readParcelable(OnBoardingAction.class.getClassLoader());
            return new OnBoardingMessage(message, messageId, next, sentTime);
        }

        public OnBoardingMessage[] newArray(int size) {
            return new OnBoardingMessage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getText());
        dest.writeString(getMessageId());
        dest.writeLong(getSentTime().getTime());
        dest.writeParcelable(mNext, flags);
    }

    /**
     * Keeps the parcelled id and sent time instead of generating a new UUID, so a restored message
     * keeps its identity.
     */
    OnBoardingMessage(String message, String messageId, OnBoardingAction next, Date sentTime) {
        super(ChatService.getSupportParticipant(), message, messageId, sentTime);
        mNext = next;
    }

}
