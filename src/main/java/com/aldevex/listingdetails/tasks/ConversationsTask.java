/*
 * Loads the recent chat contacts through ChatApiClient off the main thread and reports them to a
 * ConversationsCallback, either as the list or as the exception the AsyncResult carries. The
 * strings passed to execute are not read.
 */
package com.aldevex.listingdetails.tasks;

import android.os.AsyncTask;

import com.aldevex.chat.AsyncResult;
import com.aldevex.chat.ChatApiClient;
import com.aldevex.chat.models.ChatConversation;

import java.util.List;

public class ConversationsTask extends AsyncTask<String, Void, AsyncResult<List<ChatConversation>>> {

    public interface ConversationsCallback {
        void onConversations(List<ChatConversation> conversations);
        void onFailure(Exception ex);
    }

    ConversationsCallback callback;

    public ConversationsTask(ConversationsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected AsyncResult<List<ChatConversation>> doInBackground(String... strings) {
        ChatApiClient client = ChatApiClient.newInstance();
        return client.getRecentContacts();
    }

    @Override
    public void onPostExecute(AsyncResult<List<ChatConversation>> result) {
        // A cancelled task, a missing callback or a null result calls neither callback method.
        if (!isCancelled() && callback != null && result != null) {
            if (!result.hasException()) {
                callback.onConversations(result.getResult());
            } else {
                callback.onFailure(result.getException());
            }
        }
    }
}
