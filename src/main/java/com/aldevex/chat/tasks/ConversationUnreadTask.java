/*
 * Marks every unread message of a conversation as read on the server in the background, recomputes
 * its unread count and stores it through ChatService. It notifies a listener only when there was
 * at least one unread message. hadUnread is written in the background loop and read later in
 * onPostExecute.
 */
package com.aldevex.chat.tasks;

import android.os.AsyncTask;

import com.aldevex.chat.AsyncResult;
import com.aldevex.chat.ChatApiClient;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;
import timber.log.Timber;

public class ConversationUnreadTask extends AsyncTask<ChatConversation, Void, ChatConversation> {
    private ConversationUnreadListener listener;
    private boolean hadUnread;

    public interface ConversationUnreadListener {
        void onUnreadUpdated(ChatConversation conversation);
    }

    public ConversationUnreadTask(ConversationUnreadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ChatConversation doInBackground(ChatConversation... chatConversations) {
        ChatConversation conversation = null;
        if (chatConversations.length > 0) {
            conversation = chatConversations[0];

            // Each message gets its own server call. modifyUnreadCount(true) runs only when that
            // call returned a non-null result.
            for (ChatMessage message : conversation.getUnreadMessages()) {
                hadUnread = true;
                AsyncResult<?> result = ChatApiClient.newInstance().markMessageAsRead(message);
                if (result.getResult() != null) {
                    conversation.modifyUnreadCount(true);
                }
            }

            // The count is then reset from the size of getUnreadMessages(), replacing whatever the
            // per-message adjustments left.
            conversation.setUnreadMessageCount(conversation.getUnreadMessages().size());
            Timber.d("Unread count = " + conversation.getUnreadMessageCount());
            ChatService.getInstance().updateConversation(conversation);
        }

        return conversation;
    }

    @Override
    public void onPostExecute(ChatConversation conversation) {
        // If no conversation was passed or none of its messages were unread, hadUnread stays false
        // and the listener is not called.
        if (hadUnread && listener != null) {
            listener.onUnreadUpdated(conversation);
        }
    }
}
