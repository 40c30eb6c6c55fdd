/*
 * Sends a plain text message to a conversation looked up by id. If the id is not yet cached in
 * ChatService, it refreshes the conversation list from the server once. doInBackground returns any
 * failure as an Exception value instead of throwing it. onPostExecute maps null to onSuccess and
 * anything else to onFailure.
 */
package com.aldevex.chat.tasks;

import android.os.AsyncTask;

import com.aldevex.chat.AsyncResult;
import com.aldevex.chat.ChatApiClient;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.http.exceptions.NotFoundException;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;

public class SendTextMessageTask extends AsyncTask<String, Void, Exception> {
    private String conversationId;
    private SendResultListener listener;

    public interface SendResultListener {
        void onSuccess();
        void onFailure();
    }

    public SendTextMessageTask(String conversationId, SendResultListener listener) {
        this.conversationId = conversationId;
        this.listener = listener;
    }

    @Override
    protected Exception doInBackground(String... message) {
        ChatConversation conversation = ChatService.getInstance().getConversationById(conversationId);
        // Reload the conversations once if the id is not known yet
        if (conversation == null && !ChatApiClient.newInstance().getConversations().hasException()) {
            conversation = ChatService.getInstance().getConversationById(conversationId);
        }

        if (conversation == null) {
            return new NotFoundException("Unable to find matching conversation");
        }

        // execute needs at least one string, and only the first one is sent as the text.
        ChatMessage newMessage = new ChatMessage(ChatService.getInstance().getCurrentUser(), message[0], "");
        // The sent time is set to 1000 ms before the current time.
        newMessage.setSentTime(new Date(Calendar.getInstance().getTimeInMillis() - (1000)));

        Set<ChatParticipant> participants = conversation.getRecipients();
        AsyncResult<ChatMessage> result = ChatApiClient.newInstance()
                .sendMessage(newMessage, participants.toArray(new ChatParticipant[participants.size()]));

        // Only the returned exception decides the outcome. The message in the result is not
        // inspected, so no exception means onSuccess.
        return result.getException();
    }

    @Override
    protected void onPostExecute(Exception e) {
        if (listener != null) {
            if (e == null) {
                listener.onSuccess();
            } else {
                listener.onFailure();
            }
        }
    }
}
