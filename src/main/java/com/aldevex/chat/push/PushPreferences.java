package com.aldevex.chat.push;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.aldevex.BaseApplication;
import com.aldevex.chat.events.ChatMessageEvent;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.tasks.FcmUnregisterDeviceTask;
import com.aldevex.events.EventBusHelper;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Per-conversation messages are stored under "currentNotifications" plus the conversation id, as
 * one string joined by "__!!__".
 */
public class PushPreferences {
    /**
     * Example: stored "hi" plus "there" becomes "hi__!!__there". A message containing the
     * separator is read back as several messages.
     */
    public static void addNotification(String conversationId, String message) {
        SharedPreferences preferences = BaseApplication.getSharedPreferences();
        SharedPreferences.Editor prefs = preferences.edit();

        // get the notifications and append with the new message
        String notifications = preferences.getString("currentNotifications" + conversationId, "");
        if (!TextUtils.isEmpty(notifications)) {
            notifications += "__!!__";
        }
        notifications += message;

        // save it down
        prefs.putString("currentNotifications" + conversationId, notifications);
        // apply writes to disk asynchronously but updates the in-memory values at once, so
        // getNotifications right after sees the new message.
        prefs.apply();
    }

    /**
     * Returns true when Play services are available, or when the error is user-recoverable and a
     * resolution dialog (request code 9000) is offered. Returns false only for unrecoverable
     * errors.
     */
    public static boolean checkPlayServices(Activity activity) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, activity, 9000);
                if (errorDialog != null) {
                    errorDialog.show();
                }
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    @Deprecated
    public static void clearLegacyRegistration() {
        SharedPreferences.Editor prefs = BaseApplication.getSharedPreferences().edit();
        prefs.remove("gcmRegistrationId");
        prefs.remove("deviceRegistrationTime");
        prefs.apply();
    }

    /**
     * Removes every stored message list. Notifications already on screen are left showing.
     */
    public static void clearAllNotifications() {
        SharedPreferences preferences = BaseApplication.getSharedPreferences();
        SharedPreferences.Editor prefs = preferences.edit();
        Map<String, ?> all = preferences.getAll();
        Set<String> keys = all.keySet();
        for (String key : keys) {
            if (key.startsWith("currentNotifications")) {
                prefs.remove(key);
            }
        }
        prefs.apply();
    }

    /**
     * Removing the registration time makes isRegistrationFresh false until saveRegistrationTime
     * runs again.
     */
    public static void resetRegistration() {
        // unregister the device
        FcmUnregisterDeviceTask.unregisterDevice();

        // remove the registration time
        SharedPreferences.Editor prefs = BaseApplication.getSharedPreferences().edit();
        prefs.remove("deviceRegistrationTime");
        prefs.apply();

        // clear all notifications
        clearAllNotifications();
    }

    public static void markTokenUnsent() {
        setTokenSentToServer(false);
    }

    /**
     * With no stored time the default of 0 is never fresh. Example: a registration 4 minutes ago
     * gives 240000, which is below 300000, so it counts as fresh.
     */
    public static boolean isRegistrationFresh() {
        SharedPreferences prefs = BaseApplication.getSharedPreferences();
        long time = prefs.getLong("deviceRegistrationTime", 0);
        // registration counts as fresh for 5 minutes
        return (System.currentTimeMillis() - time) < 300000L;
    }

    public static String getCurrentConversationId() {
        return BaseApplication.getSharedPreferences().getString("currentConversationId", "");
    }

    /**
     * Returns an empty array, never null, when nothing is stored. split drops trailing empty
     * strings.
     */
    public static String[] getNotifications(String id) {
        String[] messages = new String[0];
        SharedPreferences preferences = BaseApplication.getSharedPreferences();
        String encoded = preferences.getString("currentNotifications" + id, null);
        if (encoded != null && !TextUtils.isEmpty(encoded)) {
            messages = encoded.split("__!!__");
        }
        return messages;
    }

    @Deprecated
    private static String getLegacyRegistrationId() {
        return BaseApplication.getSharedPreferences().getString("gcmRegistrationId", null);
    }

    /**
     * The MIN_VALUE default cannot match a real version code, so an unset value counts as a
     * version change.
     */
    private static int getLastAppVersion() {
        return BaseApplication.getSharedPreferences().getInt("lastAppVersion", Integer.MIN_VALUE);
    }

    /**
     * Returns "" when no id is stored or when it was saved under a different app version.
     */
    @Deprecated
    public static String getRegistrationId() {
        String registrationId = getLegacyRegistrationId();
        if (registrationId == null || registrationId.isEmpty()) {
            return "";
        }

        // check app version
        int appVersion = getLastAppVersion();
        if (appVersion != BaseApplication.getVersionCode()) {
            return "";
        }

        return registrationId;
    }

    /**
     * Any stored message list counts, whichever conversation it belongs to.
     */
    public static boolean hasNotifications() {
        SharedPreferences preferences = BaseApplication.getSharedPreferences();
        Map<String, ?> all = preferences.getAll();
        Set<String> keys = all.keySet();
        for (String key : keys) {
            if (key.startsWith("currentNotifications")) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasNotificationsFor(List<ChatConversation> conversations) {
        for (ChatConversation conversation : conversations) {
            String[] messages = getNotifications(conversation.getId());
            if (messages != null && messages.length > 0) {
                return true;
            }
        }
        return false;
    }

    public static boolean isTokenSentToServer() {
        SharedPreferences preferences = BaseApplication.getSharedPreferences();
        return preferences.getBoolean("tokenSentToServer", false);
    }

    public static void registerEventSubscriber(Object subscriber, boolean isSticky) {
        EventBusHelper.registerCounted(subscriber, isSticky);
    }

    public static void cancelNotificationsFor(Context context, ChatConversation conversation) {
        cancelNotificationsById(context, conversation.getId());
    }

    /**
     * The stored list is removed first, so hasNotifications below already excludes this
     * conversation. Id 500 is the group summary posted by FcmListenerService.
     */
    public static void cancelNotificationsById(Context context, String conversationId) {
        SharedPreferences.Editor prefs = BaseApplication.getSharedPreferences().edit();
        prefs.remove("currentNotifications" + conversationId);
        prefs.apply();

        // cancel the notification for the conversation
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (conversationId != null) {
            notificationManager.cancel(conversationId.hashCode());
        }

        // check if there are any other notifications. if none, remove the summary notification
        if (!PushPreferences.hasNotifications()) {
            notificationManager.cancel(500);
        }

        // post changes about notis being removed
        postNotificationsChanged();
    }

    /**
     * Stored messages are cleared for every conversation, but only listed conversations have their
     * notifications cancelled. The summary with id 500 is not cancelled here.
     */
    public static void cancelAllNotifications(Context context, List<ChatConversation> conversations) {
        // clear shared preferences
        clearAllNotifications();

        // cancel all notifications
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (ChatConversation conversation : conversations) {
            if (conversation.getId() != null) {
                notificationManager.cancel(conversation.getId().hashCode());
            }
        }

        // post changes about notis being removed
        postNotificationsChanged();
    }

    public static void setCurrentConversationId(String conversationId) {
        SharedPreferences.Editor prefs = BaseApplication.getSharedPreferences().edit();
        prefs.putString("currentConversationId", conversationId);
        prefs.apply();
    }

    public static void saveAppVersion() {
        SharedPreferences.Editor prefs = BaseApplication.getSharedPreferences().edit();
        prefs.putInt("lastAppVersion", BaseApplication.getVersionCode());
        prefs.apply();
    }

    public static void saveRegistrationTime() {
        SharedPreferences.Editor prefs = BaseApplication.getSharedPreferences().edit();
        prefs.putLong("deviceRegistrationTime", System.currentTimeMillis());
        prefs.apply();
    }

    private static void postNotificationsChanged() {
        ChatMessageEvent chatMessage = new ChatMessageEvent(true, false);
        EventBusHelper.postEvent(chatMessage);
    }

    /**
     * false removes the key, and reads then fall back to the default of false.
     */
    public static void setTokenSentToServer(boolean sentToServer) {
        SharedPreferences.Editor prefs = BaseApplication.getSharedPreferences().edit();
        if (sentToServer) {
            prefs.putBoolean("tokenSentToServer", true);
        } else {
            prefs.remove("tokenSentToServer");
        }
        prefs.apply();
    }

    public static void unregisterEventSubscriber(Object subscriber, boolean isSticky) {
        EventBusHelper.unregisterCounted(subscriber, isSticky);
    }
}
