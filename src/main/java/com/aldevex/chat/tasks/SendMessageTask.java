/*
 * Sends a chat message to a conversation's recipients in the background. It reports the outcome to
 * a listener, or posts a ChatMessageEvent on the event bus when there is no listener. The task
 * keeps its own ChatConversation instance, adds to its total message count after sends, and
 * updates the message object in place from the server reply. Share-app messages in group
 * conversations are sent once per recipient; every other message goes out in a single call.
 */
package com.aldevex.chat.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.aldevex.chat.AsyncResult;
import com.aldevex.chat.ChatApiClient;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.events.ChatMessageEvent;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.chat.push.PushPreferences;
import com.aldevex.events.EventBusHelper;
import com.aldevex.exceptions.AldeVexException;

import java.util.Set;
import timber.log.Timber;

public class SendMessageTask extends AsyncTask<ChatMessage, Void, Boolean> {
    private ChatConversation conversation;
    private ChatMessage message;
    private MessageSentListener listener;

    public interface MessageSentListener {
        void onMessageSent(boolean success, ChatMessage message, ChatConversation conversation);
    }

    public SendMessageTask(ChatConversation conversation, MessageSentListener listener) {
        // The listener and the event receive this separate ChatConversation instance, not the one
        // passed to the constructor.
        this.conversation = new ChatConversation();
        this.conversation.copy(conversation);
        this.listener = listener;
    }

    /**
     * Returns false at once if the task is cancelled, which cuts short the per-recipient loop.
     * When the call has no exception, the message is overwritten from the server result, and
     * success means its status is not SEND_ERROR. Any exception gives false, and only
     * AldeVexException messages are logged.
     */
    private boolean sendToParticipants(ChatMessage message, ChatParticipant... participants) {
        if (isCancelled()) {
            return false;
        }

        boolean success = false;
        AsyncResult<ChatMessage> result = ChatApiClient.newInstance().sendMessage(message, participants);
        Exception exception = result.getException();

        if (exception == null) {
            message.clone(result.getResult());
            success = (message.getStatusState() != ChatMessage.SEND_ERROR);

            // The current conversation id is stored only when none, or an empty one, is stored
            // yet.
            if (PushPreferences.getCurrentConversationId() == null
                || android.text.TextUtils.isEmpty(PushPreferences.getCurrentConversationId())) {
                PushPreferences.setCurrentConversationId(message.getConversationId());
            }

            if (conversation != null) {
                // Incremented whenever the call returned no exception, even if the status is
                // SEND_ERROR. A share message sent separately to three recipients adds three.
                conversation.setTotalMessages(conversation.getTotalMessages() + 1);
            }
        } else if (exception instanceof AldeVexException) {
            Timber.d(exception.getMessage());
        }

        return success;
    }

    @Override
    protected Boolean doInBackground(ChatMessage... chatMessages) {
        boolean success = false;
        ChatMessage message = chatMessages[0];

        if (message != null) {
            this.message = message;

            if (ChatService.getInstance().isSampleDataEnabled()) {
                success = true;
            } else {
                Set<ChatParticipant> participants = conversation.getRecipients();

                if (message.isShareAppMessage() && participants.size() > 1) {
                    // share messages in a group go to each recipient on its own
                    success = true;
                    // Every recipient is attempted even after a failure. success stays true only
                    // if each send succeeded.
                    for (ChatParticipant participant : participants) {
                        success &= sendToParticipants(message, participant);
                    }
                } else {
                    success = sendToParticipants(message, participants.toArray(new ChatParticipant[participants.size()]));
                }
            }

            // A share message keeps its share flag only when sending failed.
            if (message.isShareAppMessage()) {
                message.setIsShareAppMessage(!success);
            }

            // The home annotation is cleared for any non-null message, whether or not sending
            // worked.
            ChatService.getInstance().setHomeAnnotation(null);
        }

        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // message is null here if doInBackground got a null message, and success is then false.
        if (listener != null) {
            listener.onMessageSent(success, message, conversation);
        } else {
            EventBusHelper.postEvent(new ChatMessageEvent(success, message, conversation));
        }
    }
}
