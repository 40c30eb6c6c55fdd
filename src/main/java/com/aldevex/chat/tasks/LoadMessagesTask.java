/*
 * Loads a conversation's messages from the chat backend in the background and passes them to a
 * listener when there is something new. The first constructor sets up an incremental refresh:
 * newer messages only when incremental is true, with an optional forced update. The second sets up
 * a paged load at an offset that keeps a scroll position. When showProgress is false, onPreExecute
 * and onPostExecute bracket the load with onLoadStarted and onLoadFinished. A new conversation is
 * stored in ChatService before the listener sees it.
 */
package com.aldevex.chat.tasks;

import android.os.AsyncTask;

import com.aldevex.chat.AsyncResult;
import com.aldevex.chat.ChatApiClient;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.models.ChatConversation;

public class LoadMessagesTask extends AsyncTask<ChatConversation, Void,  AsyncResult<ChatConversation>> {
    private LoadMessagesListener listener;
    private int position;
    private int offset;
    private boolean fromServer;
    private boolean showProgress;
    private int previousCount;
    private boolean forceUpdate;

    public interface LoadMessagesListener {
        void onError(Exception e);
        void onLoadStarted(String message);
        void onMessagesLoaded(ChatConversation chatConversation, int position, int previousCount, boolean fromServer);
        void onLoadFinished();
    }

    /**
     * Chains to the paged constructor with scroll position -1 and offset 0. incremental sets both
     * showProgress and fromServer, so an incremental load fetches newer messages without start and
     * finish callbacks.
     */
    public LoadMessagesTask (int count, boolean incremental, boolean checkAll, LoadMessagesListener listener) {
        this(count, -1, 0, listener);
        forceUpdate = checkAll;
        showProgress = incremental;
        fromServer = incremental;
    }

    public LoadMessagesTask(int count, int scrollPosition, int offset, LoadMessagesListener listener) {
        this.listener = listener;
        this.offset = offset;
        this.position = scrollPosition;
        this.previousCount = count;
    }

    /**
     * A set message-updated flag counts as new and is cleared, so it is reported once. Otherwise,
     * with previousCount 20, 23 server messages return true and 20 return false unless forceUpdate
     * is set. forceUpdate still needs a non-null message list.
     */
    private boolean hasNewMessages(ChatConversation serverConversation, int previousCount) {
        if (serverConversation == null || serverConversation.getMessages() == null) {
            return false;
        } else if (serverConversation.wasMessageUpdated()) {
            serverConversation.setMessageUpdated(false);
            return true;
        }

        int serverCount = serverConversation.getMessages().size();
        return forceUpdate || (serverCount > 0 && serverCount > previousCount);
    }

    @Override
    protected AsyncResult<ChatConversation> doInBackground(ChatConversation... chatConversations) {

        AsyncResult<ChatConversation> result = new AsyncResult<>();
        // In sample mode no request is made and the fresh AsyncResult is returned as is. Outside
        // sample mode at least one argument is required, and a null conversation also yields the
        // fresh result.
        boolean isSampleModeEnabled = ChatService.getInstance().isSampleDataEnabled();

        if (!isSampleModeEnabled) {
            ChatConversation serverConversation = chatConversations[0];
            if (serverConversation != null) {
                if (fromServer) {
                    result = ChatApiClient.newInstance().getNewerMessages(serverConversation);
                } else {
                    result = ChatApiClient.newInstance().getMessages(serverConversation, offset);
                }
            }
        }

        return result;
    }

    @Override
    protected void onPreExecute() {
        if (!showProgress && listener != null) {
            listener.onLoadStarted(null);
        }
    }

    @Override
    protected void onPostExecute(AsyncResult<ChatConversation> result) {
        if (listener != null) {
            // onLoadFinished fires before the error or result is handled, pairing with the
            // onLoadStarted call in onPreExecute.
            if (!showProgress) {
                listener.onLoadFinished();
            }

            if (result.hasException()) {
                listener.onError(result.getException());
                return;
            }

            ChatConversation conversation = result.getResult();
            if (hasNewMessages(conversation, previousCount)) {
                ChatService.getInstance().updateConversation(conversation);
                listener.onMessagesLoaded(conversation, position, previousCount, fromServer);
            }
        }
    }

    /**
     * Must be called before execute to affect onPreExecute. A later change only affects
     * onPostExecute.
     */
    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }
}
