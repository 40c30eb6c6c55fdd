package com.aldevex.chat.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.aldevex.chat.tasks.SendTextMessageTask;

public class MessageBroadcastReceiver extends BroadcastReceiver {

    /**
     * The action and extra key must match those checked in onReceive.
     * FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the app while it is in the stopped
     * state.
     */
    public static Intent createReplyIntent(Context context, String id) {
        Intent replyIntent = new Intent(context, MessageBroadcastReceiver.class);
        replyIntent.addFlags(android.content.Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        replyIntent.setAction("key_replyAction");
        replyIntent.putExtra("key_conversationId", id);
        return replyIntent;
    }

    void showReplyError(Context context, String id) {
        // show toast
        Toast.makeText(context, "An error occurred. Please try replying from app", Toast.LENGTH_LONG).show();

        // refresh the notification
        FcmListenerService.refreshNotification(context, id);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // check the action type
        String action = intent.getAction();
        if ("key_replyAction".equals(action)) {
            // get reply text and id and make sure we have both
            String text = (String) FcmListenerService.getReplyText(intent);
            final String id = intent.getStringExtra("key_conversationId");
            // A conversation id and non-empty reply text are both required before sending.
            // Otherwise the notification is redrawn from stored messages.
            if (TextUtils.isEmpty(id) || TextUtils.isEmpty(text)) {
                // erred. show the error and refresh the notification
                showReplyError(context, id);
                return;
            }

            // send the message
            SendTextMessageTask task = new SendTextMessageTask(id, new SendTextMessageTask.SendResultListener() {
                @Override
                public void onFailure() {
                    showReplyError(context, id);
                }

                @Override
                public void onSuccess() {
                    // On success, the stored messages and the notification for this conversation
                    // are removed.
                    FcmListenerService.clearNotification(context, id);
                }
            });
            task.execute(text);
        }
    }
}
