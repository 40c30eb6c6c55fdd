package com.aldevex.chat.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.aldevex.BaseApplication;
import com.aldevex.ColorRes;
import com.aldevex.DrawableIds2;
import com.aldevex.ResourceIdsSetThree;
import com.aldevex.ResourceIdsSetTwo;
import com.aldevex.StringIds;
import com.aldevex.activities.ChatContainerActivity;
import com.aldevex.activities.ChatContainerTabletActivity;
import com.aldevex.chat.AsyncResult;
import com.aldevex.chat.ChatApiClient;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.events.ChatMessageEvent;
import com.aldevex.chat.tasks.FcmRegisterDeviceTask;
import com.aldevex.events.EventBusHelper;
import com.aldevex.login.AgentSession;

import io.intercom.android.sdk.push.IntercomPushClient;

import java.util.Date;
import java.util.Map;
import timber.log.Timber;

public class FcmListenerService extends FirebaseMessagingService {
    private final IntercomPushClient intercomClient = new IntercomPushClient();

    /**
     * Cancels the conversation's notification, keyed by the id's hashCode, then drops its stored
     * messages. cancelNotificationsById also removes the summary when nothing remains. The id must
     * be non-null.
     */
    static void clearNotification(Context context, String id) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.cancel(id.hashCode());
        PushPreferences.cancelNotificationsById(context, id);
    }

    /**
     * Channels exist only on API 26+. On older versions the channel id passed to the builder is
     * ignored. The early return means the channel is created once and then reused.
     */
    private static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // check if the channel has already been created and return
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                NotificationChannel channel = notificationManager.getNotificationChannel("homespotter_chat");
                if (channel != null) {
                    // return early - channel has already been created
                    return;
                }

                // channel hasn't been created
                NotificationChannel newChannel = new NotificationChannel("homespotter_chat", context.getString(StringIds.chat_channel_name), NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(newChannel);
            }
        }
    }

    /**
     * A null id, used by the summary, gets request code 500. Otherwise the id's hashCode keeps one
     * PendingIntent per conversation, and FLAG_UPDATE_CURRENT replaces its extras.
     */
    private static PendingIntent createContentIntent(Context context, String id) {
        // create intent to launch the chat container
        Intent intent;
        if (BaseApplication.isLargeScreenEnabled()) {
            intent = new Intent(context, ChatContainerTabletActivity.class);
        } else {
            intent = new Intent(context, ChatContainerActivity.class);
        }
        intent.putExtras(ChatContainerActivity.buildExtras(id, true));

        // add a stack builder so the back button returns to the parent activity
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntentWithParentStack(intent);
        return stackBuilder.getPendingIntent(id == null ? 500 : id.hashCode(), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Example: 8 stored messages give a startIndex of 3, so entries 3 to 7 are shown. An empty
     * array yields a style with no lines.
     */
    private static NotificationCompat.InboxStyle createMessagingStyle(String[] messages) {
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        // only add up to the last 5 messages
        int startIndex = 0;
        if (messages.length > 5) {
            startIndex = messages.length - 5;
        }
        for (int i = startIndex; i < messages.length; i++) {
            style.addLine(messages[i]);
        }
        return style;
    }

    /**
     * Returns null when there is no reply intent, which is always the case below API 24, so the
     * caller must skip the action.
     */
    private static NotificationCompat.Action createReplyAction(String userName, PendingIntent fallbackIntent) {
        NotificationCompat.Action action = null;
        if (fallbackIntent != null) {
            // create the remote input
            RemoteInput.Builder remoteInputBuilder = new RemoteInput.Builder("key_inlineReply");
            remoteInputBuilder.setLabel(userName);
            RemoteInput remoteInput = remoteInputBuilder.build();

            // create the reply action
            NotificationCompat.Action.Builder actionBuilder = new NotificationCompat.Action.Builder(DrawableIds2.ic_reply, userName, fallbackIntent);
            actionBuilder.addRemoteInput(remoteInput);
            action = actionBuilder.build();
        }
        return action;
    }

    /**
     * Request code id.hashCode() + 999 keeps this intent apart from the content intent, which uses
     * id.hashCode() for the same conversation.
     */
    private static PendingIntent createReplyPendingIntent(Context context, String id) {
        PendingIntent pendingIntent = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // create the reply intent
            Intent replyIntent = MessageBroadcastReceiver.createReplyIntent(context, id);
            replyIntent.putExtras(ChatContainerActivity.buildExtras(id, true));

            // create pending intent
            pendingIntent = PendingIntent.getBroadcast(
                    context,
                    id.hashCode() + 999,
                    replyIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return pendingIntent;
    }

    /**
     * Returns null when the intent carries no RemoteInput results.
     */
    static CharSequence getReplyText(Intent replyIntent) {
        Bundle remoteInput = RemoteInput.getResultsFromIntent(replyIntent);
        return remoteInput == null ? null : remoteInput.getCharSequence("key_inlineReply");
    }

    /**
     * Pluralised count of stored messages: 3 messages selects the plural form, with 3 as its
     * argument.
     */
    private static String buildSummaryText(String[] messages) {
        return BaseApplication.getAppResources().getQuantityString(ResourceIdsSetTwo.new_messages, messages.length, messages.length);
    }

    /**
     * Redraws from the stored messages without adding one. The empty string becomes the ticker and
     * content text.
     */
    static void refreshNotification(Context context, String id) {
        showConversationNotification(context, id, "", true);
    }

    /**
     * Order matters: hasOtherNotifications is read before the new message is stored, so it
     * reflects only earlier messages. With refresh, nothing is stored and no conversations-changed
     * event is posted. The id must be non-null because its hashCode is the notification id.
     */
    private static void showConversationNotification(Context context, String id, String message, boolean refresh) {
        // check if there are any other notifications
        boolean hasOtherNotifications = PushPreferences.hasNotifications();

        // create the content intent
        PendingIntent contentIntent = createContentIntent(context, id);
        // Without a tap target nothing is stored or shown.
        if (contentIntent == null) {
            return;
        }
        if (!refresh) {
            PushPreferences.addNotification(id, message);
        }

        // get the notification messages saved in shared preferences
        String[] notifications = PushPreferences.getNotifications(id);
        String contentText = buildSummaryText(notifications);

        // create the notification channel
        createNotificationChannel(context);

        // get the notification manager
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        // create style with messages
        NotificationCompat.InboxStyle style = createMessagingStyle(notifications);

        // create reply action
        NotificationCompat.Action replyAction = createReplyAction("Reply", createReplyPendingIntent(context, id));

        // create the notification
        NotificationCompat.Builder builder;
        // On API 24+ chat notifications are bundled under a group summary with the fixed id 500.
        // cancelNotificationsById cancels that id once no stored messages remain.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // show summary notification
            builder = new NotificationCompat.Builder(context, "homespotter_chat");
            builder.setColor(ContextCompat.getColor(context, ColorRes.chat_notification_color));
            builder.setSmallIcon(DrawableIds2.ic_notification);
            builder.setStyle(style);
            builder.setContentTitle(contentText);
            // The summary gets a tap target only when messages were already stored before this
            // one. Otherwise tapping the summary does nothing.
            builder.setContentIntent(hasOtherNotifications ? createContentIntent(context, null) : null);
            builder.setGroupSummary(true);
            builder.setGroup("key_notificationBundleId");
            notificationManager.notify(500, builder.build());

            // add the notification unique to the conversation
            builder = new NotificationCompat.Builder(context, "homespotter_chat");
            builder.setColor(ContextCompat.getColor(context, ColorRes.chat_notification_color));
            builder.setSmallIcon(DrawableIds2.ic_notification);
            builder.setContentTitle(contentText);
            builder.setTicker(message);
            builder.setStyle(style);
            builder.setGroup("key_notificationBundleId");
            builder.setContentIntent(contentIntent);
            builder.setPriority(5);
            builder.setWhen((new Date()).getTime());
            if (replyAction != null) {
                builder.addAction(replyAction);
            }
        } else {
            builder = new NotificationCompat.Builder(context, "homespotter_chat");
            builder.setSmallIcon(DrawableIds2.ic_notification);
            builder.setContentTitle(contentText);
            builder.setContentText(message);
            builder.setContentIntent(contentIntent);
            builder.setStyle(style);
            builder.setTicker(message);
            builder.setPriority(5);
            builder.setWhen((new Date()).getTime());
        }
        // The sound is an app resource, addressed through an android.resource URI built from the
        // package name.
        Uri alarmSound = Uri.parse(String.format("%s://%s/%s", ContentResolver.SCHEME_ANDROID_RESOURCE, context.getPackageName(), ResourceIdsSetThree.notification_sound));
        builder.setSound(alarmSound);
        Notification notification = builder.build();

        // show lights and cancel the notification when tapped
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // display the single conversation notification
        notificationManager.notify(id.hashCode(), notification);

        if (!refresh) {
            // notify that conversations changed in background
            ChatService.getInstance().postConversationsChanged();
        }
    }

    /**
     * When any event handler is registered, or the user is viewing this conversation, only a
     * refresh event is posted and no notification is shown.
     */
    private void handleDataMessage(RemoteMessage message, Map<String, String> data) {
        // check if there are any subscribers
        Timber.d("Push notification was received: Any subscribers registered? " + EventBusHelper.hasSubscriberFor(ChatMessageEvent.class));

        // if there are message handlers or this is the current conversation, refresh instead of showing a notification
        boolean usingHandlers = EventBusHelper.hasHandlers();
        String id = data.get("conversation");
        // Called on the stored id, which defaults to an empty string, so a missing current
        // conversation simply fails to match.
        if (usingHandlers || PushPreferences.getCurrentConversationId().equals(id)) {
            // force refresh current conversation
            ChatMessageEvent chatMessage = new ChatMessageEvent(true, false, true);
            EventBusHelper.postEvent(chatMessage);
        } else {
            // show notification
            showConversationNotification(this, id, data.get("message"), false);
        }
    }

    /**
     * Checks run in a fixed order: Intercom pushes, other Intercom-tagged messages, verification
     * tokens, then chat data. Each earlier branch returns, so later branches never see its
     * messages.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // check if we have an intercom push message
        Map<String, String> data = message.getData();
        Timber.d("Firebase message received from " + message.getFrom() + ", data keys = " + data.keySet());
        if (intercomClient.isIntercomPush(data)) {
            intercomClient.handlePush(getApplication(), data);
            return;
        }

        // check if this is a push message for intercom
        if (data.containsKey("receiver") && "intercom_sdk".equals(data.get("receiver"))) {
            // nothing to be done for this case here
            return;
        }

        // check if this a verification token message
        if (data.containsKey("verification-token")) {
            // make sure the registration is recent
            if (PushPreferences.isRegistrationFresh()) {
                // A failed or thrown verification resets the registration. A stale registration
                // skips verification and leaves the registration as it is.
                String token = data.get("verification-token");
                AsyncResult<Boolean> verifyResult = ChatApiClient.newInstance().verifyAddress(token);
                if (verifyResult.hasException() || !verifyResult.getResult()) {
                    // verification failed, reset registration
                    PushPreferences.resetRegistration();
                }
            }
            return;
        }

        // make sure there is data
        if (data.isEmpty()) {
            return;
        }

        // check for auto logout
        if (AgentSession.checkAutoLogout()) {
            // Chat data is handled only when checkAutoLogout returns true.
            handleDataMessage(message, data);
        }
    }

    /**
     * The registration result is only logged.
     */
    @Override
    public void onNewToken(String token) {
        FcmRegisterDeviceTask.registerToken(token, new FcmRegisterDeviceTask.RegisterListener() {
            @Override
            public void onResult(FcmRegisterDeviceTask.Result result, String token) {
                Timber.d("New FCM token registered result: " + result.toString());
            }
        });
    }
}
