/*
 * Runs the app's startup sequence on the IntentService worker thread and reports its progress to
 * the UI through sticky event-bus posts. start() sends an intent. onHandleIntent reads the brand
 * config and shared preferences, runs runStartupTasks (login, search setup, server messages), then
 * opens the property database, skipping this whole phase when the intent says the user already saw
 * a server message. A pending server message or required chat onboarding ends the run early.
 * Otherwise it posts status 0, enqueues PropertyDatabaseUpdateService, syncs agent branding,
 * starts analytics and push registration, and finally posts status 2. Failures in the first phase
 * post ErrorEvent 6 and stop the run.
 */
package com.aldevex;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import logging.core.Logger;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.aldevex.tasks.AgentDetailsTask;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.apis.ApiManager;
import com.aldevex.apis.client.MraApiService;
import com.aldevex.apis.mra.model.TitledValue;
import com.aldevex.branding.AgentUtils;
import com.aldevex.chat.ChatApiClient;
import com.aldevex.chat.push.PushPreferences;
import com.aldevex.chat.tasks.FcmRegisterDeviceTask;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.ErrorEvent;
import com.aldevex.events.EventBusHelper;
import com.aldevex.events.IdDistanceEvent;
import com.aldevex.events.PendingRequestQueue;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.LoginHttpApi;
import com.aldevex.listings.LoginSession;
import com.aldevex.models.Agent;
import com.aldevex.models.Login;
import com.aldevex.login.AgentSession;
import com.aldevex.util.MlsSwitchingManager;
import com.aldevex.util.MortgageCalculator;
import com.aldevex.util.SearchSync;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Service that runs the app's startup work in the background: login, checking for messages
 * from the server and updating the property data.
 */
public class StartupService extends IntentService {

    /**
     * Shared by onCreate and onDestroy, so the foreground notification that is shown is the same
     * one that gets cancelled.
     */
    private int notificationId = 42;

    /**
     * The worker thread name is passed to IntentService.
     */
    public StartupService() {
        super("StartupService");
    }

    /**
     * Returns true only when the server sends at least one message. An empty response, a missing
     * "messages" key or bad JSON becomes one generic IOException.
     */
    private boolean fetchMessages(String messageUrl) throws IOException {
        try {
            // create service
            BaseHttpService service = BaseHttpService.create();
            // read stream
            String json = ApiManager.readStream(service.getStream(messageUrl));
            // check for empty
            if (TextUtils.isEmpty(json)) {
                // Thrown only to be caught below and turned into the generic message.
                throw new IOException("");
            }
            // parse JSON
            JSONObject root = new JSONObject(json);
            // getJSONArray throws JSONException when the key is missing or not an array; the catch
            // below turns that into the generic IOException.
            JSONArray messagesArray = root.getJSONArray("messages");
            // An empty array falls through and returns false, so startup carries on.
            if (messagesArray.length() > 0) {
                // Create queue of new requests
                PendingRequestQueue queue = new PendingRequestQueue();
                for (int i = 0; i < messagesArray.length(); i++) {
                    // Entries that are not objects come back as null and are skipped without
                    // error.
                    JSONObject jsonObject = messagesArray.optJSONObject(i);
                    if (jsonObject != null) {
                        // isNull is checked first so that an explicit JSON null becomes Java null,
                        // not the text optString would return.
                        queue.enqueue(
                                jsonObject.isNull("title") ? null : jsonObject.optString("title"),
                                jsonObject.isNull("message") ? null : jsonObject.optString("message"),
                                jsonObject.isNull("okurl") ? null : jsonObject.optString("okurl"),
                                jsonObject.isNull("okbutton") ? null : jsonObject.optString("okbutton"),
                                jsonObject.isNull("cancelbutton") ? null : jsonObject.optString("cancelbutton")
                        );
                    }
                }
                // add all the new pending requests
                postMessages(queue);
                // True tells runStartupTasks and onHandleIntent to stop so the user sees the
                // queued messages first.
                return true;
            }
        } catch (AldeVexException | IOException | JSONException e) {
            e.printStackTrace();
            // The cause is printed but not kept in the new exception; onHandleIntent shows only
            // this message.
            throw new IOException("There was an issue trying to retrieve information required to use the app. Please try again.");
        }
        return false;
    }

    private boolean isChatLoggedIn () {
        // Delegates to AgentSession.checkAutoLogout; runStartupTasks treats true as "chat user is
        // logged in".
        return AgentSession.checkAutoLogout();
    }

    private void loadAgentFromPhone(SharedPreferences prefs) {
        // The brand agent is looked up once: after agentMessageId has been saved, later runs skip
        // the lookup.
        String agentMessageId = prefs.getString("agentMessageId", null);
        if (agentMessageId == null) {
            // Get any brand information specific to the user's device
            String versionRelease = Build.VERSION.RELEASE;
            String phone;
            // Reading the line number can fail without phone permission; an empty phone string is
            // sent in that case.
            try {
            TelephonyManager telephonyManager = (TelephonyManager) BaseApplication.getSystemServiceByName(Context.TELEPHONY_SERVICE);
            phone = telephonyManager.getLine1Number();
            } catch (SecurityException ex) {
                ex.printStackTrace();
                phone = "";
            }
            TitledValue tv = MraApiService.getInstance().fetchBrandedAgent(phone, versionRelease);
            // Both the agent id and the message id are saved only when the response has a title,
            // so a failed lookup is retried on the next startup.
            if (tv != null && tv.hasTitle()) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("agentId", tv.getValue());
                edit.putString("agentMessageId", tv.getTitle());
                edit.apply();
            }
        }
        // Status 1 is posted whether or not a lookup happened or succeeded.
        postStatusEvent(1);
    }

    /**
     * Public static so it can run outside this service as well. An empty saved username means no
     * login attempt and no logout.
     */
    public static void loginWithSavedCredentials(SharedPreferences prefs) throws AldeVexException, IOException {
        // Perform login if there are saved credentials
        String username = prefs.getString("username", "");
        String password = prefs.getString("password", "");
        if (!TextUtils.isEmpty(username)) {
            // login silently
            LoginHttpApi api = new LoginHttpApi();
            Login login = api.login(username, password);
            // Any result other than status "success", including a null login or status, clears the
            // session.
            if (login == null || login.getStatus() == null || !"success".equals(login.getStatus())) {
                LoginSession.logout();
            } else {
                LoginSession.saveLogin(username, password, login, false);
            }
        }
    }
    /**
     * Method to create a notification channel for sending notifications.
     */
    private void createNotificationChannel() {
        // Notification channels exist only from API 26, so older versions skip this.
        if (Build.VERSION.SDK_INT >= 26) {

            CharSequence name = getString(R.string.notification_channel_general_name);
            String description = getString(R.string.notification_channel_general_description);
            // use low importance and no sound
            NotificationChannel channel = new NotificationChannel("notification_channel_general", name, NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(description);
            // A null sound makes the channel silent, matching the low importance used for the
            // startup notification.
            channel.setSound(null, null);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
    /**
     * Create and start an intent for service.
     * @param context The current context for the startService method
     * @param userHasSeenServerMessage Send intent with boolean if the user has seen a message from the server
     */
    public static void start (Context context, boolean userHasSeenServerMessage) {
        // create intent
        Intent intent = new Intent(context, StartupService.class);
        // add extra
        intent.putExtra("userHasSeenServerMessage", userHasSeenServerMessage);
        // start service
        context.startService(intent);
    }

    /**
     * Sync the agent branding.
     */
    protected void syncAgent(String agentId) {
        // The agent id "0" is skipped.
        if (!"0".equals(agentId)) {
            Agent agent = AgentDetailsTask.fetchAgent(agentId);
            if (agent != null) {
                // Branding work is requested only when the fetched agent differs from the current
                // one; the agent is saved either way.
                boolean runBrandingTask = !AgentUtils.isCurrentAgent(agent);
                AgentUtils.saveAgentBranding(agent, runBrandingTask);
            }
        }
    }

    protected void postErrorEvent(int id, String title, String message) {
        // All three post helpers use sticky events, so screens that subscribe after the service
        // posts still get the latest event.
        EventBusHelper.postSticky(new ErrorEvent(id, title, message));
    }

    protected void postMessages(PendingRequestQueue queue) {
        EventBusHelper.postSticky(queue);
    }

    protected void postStatusEvent(int statusEvent) {
        EventBusHelper.postSticky(new IdDistanceEvent(statusEvent));
    }
    
    /**
     * Check for any property updates.
     * @throws IOException
     */
    protected void updatePropertyData() throws IOException {
        // Called by onHandleIntent only when runStartupTasks returns false. The underlying
        // IOException is replaced with a user-facing message.
        try {
            // Check property database for updates
            BaseApplication.getPropertyDatabase().open();
        } catch (IOException ex) {
            throw new IOException("There was a problem while trying to access the property data. Please try again later.");
        }
    }

    /**
     * Run Startup tasks and check for messages.
     * @return true if the startup should stop here
     */
    protected boolean runStartupTasks(BrandConfig brandConfig, SharedPreferences prefs) throws AldeVexException, IOException {
        // Chat onboarding takes priority. Saved-credential login runs only when it is not required
        // and the brand is not agent-access-only.
        if (brandConfig.getBoolean("mraEnableChat") && brandConfig.getBoolean("mraChatOnBoardingRequired")) {
            // see if there's a chat logged in user
            if (!isChatLoggedIn()) {
                // Returning true here makes onHandleIntent stop without posting status 0 or 2, so
                // the UI can run the onboarding flow.
                loadAgentFromPhone(prefs);
                // skip rest of request, user has to go through onboarding flow first
                return true;
            } else {
                // A fresh random appSession id is stored on each startup that reaches this branch.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("appSession", UUID.randomUUID().toString());
                editor.apply();
                // login
                if (isChatLoggedIn()) {
                    try {
                        String username = prefs.getString("username", "");
                        String password = prefs.getString("password", "");
                        AgentSession.getInstance().login(username, password);
                    } catch (AldeVexException ex) {
                        ex.printStackTrace();
                        loadAgentFromPhone(prefs);
                    }
                }
            }
        } else if (!brandConfig.getBoolean("mraAgentAccessOnly")){
            // Its AldeVexException or IOException propagates to onHandleIntent, which posts error
            // 6.
            loginWithSavedCredentials(prefs);
        }
        // Handle dynamic search limit state
        if (brandConfig.getBoolean("mraDynamicSearchContext")) {
            // A missing stored context is passed on as null.
            String searchContext = prefs.getString("searchContext", null);
            ((BaseApplication) getApplicationContext()).processPropertySearchConfiguration(searchContext, false);
        }
        // Start search sync
        SearchSync.getInstance().sync();
        // Enable MLS switching if applicable
        if (brandConfig.getBoolean("mraMlsSwitchingEnabled")) {
            MlsSwitchingManager.setupMlsSwitching();
        }
        // see if there are any messages from the server to ping the user with
        String messageUrl = brandConfig.getString("mraCheckForMessagesUrl");
        // With no message URL configured, this returns false and startup continues to the property
        // data step.
        return !TextUtils.isEmpty(messageUrl) && fetchMessages(messageUrl);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before onHandleIntent. The channel must exist before the notification built on it
        // is shown in the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), "notification_channel_general");
            mBuilder.setContentTitle(getString(R.string.startup_notification_title));
            mBuilder.setContentText(getString(R.string.startup_notification_text));
            mBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
            // start service in the foreground
            startForeground(notificationId, mBuilder.build());
        }
    }

    @Override
    public void onDestroy() {
        // The notification is cancelled when the service ends, whether startup finished, stopped
        // early or failed.
        super.onDestroy();
        // Close continuous notification for running in the background
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        notificationManager.cancel(notificationId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Get brand config
        BrandConfig brandConfig = BrandConfig.getInstance();
        // Get shared preferences
        SharedPreferences prefs = BaseApplication.getSharedPreferences();

        // A null intent counts as "not seen", so the full startup tasks run.
        boolean userHasSeenServerMessage = intent != null && intent.getBooleanExtra("userHasSeenServerMessage", false);
        try {
            if (!userHasSeenServerMessage) {
                // When the user has already seen a server message, both the startup tasks and the
                // property data open are skipped.
                if (runStartupTasks(brandConfig, prefs)) {
                    return;
                } else {
                    // Runs only when no server message stopped startup.
                    updatePropertyData();
                }
            }
        } catch (AldeVexException | IOException | Resources.NotFoundException ex) {
            // Log error
            ex.printStackTrace();
            // Post event to notify
            postErrorEvent(6, "Error", ex.getMessage());
            // No status 0 or 2 is posted after an error, and the listing update is not enqueued.
            return;
        }
        // signal that things started up
        postStatusEvent(0);
        // Update Listing DB
        PropertyDatabaseUpdateService.enqueue(this);
        // Get existing agent if it exists
        String oldAgentId = prefs.getString("agentId", null);
        // Branding sync runs only for an agent id saved earlier, for example by
        // loadAgentFromPhone.
        if (oldAgentId != null) {
            syncAgent(oldAgentId);
        }

        // Cache mortgage interest rate
        MortgageCalculator.cacheCurrentInterestRate();
        // Start analytics session
        HsAnalytics.startSession();
		
        // Set username for crashlytics user
        String username = prefs.getString("username", null);
        // The username is attached to crash reports only when reporting is enabled and a username
        // is stored.
        if (BaseApplication.isCrashReportingEnabled() && username != null) {
            FirebaseCrashlytics.getInstance().setCustomKey("username", username);
        }

        // register device for notifications
        if (brandConfig.getBoolean("mraEnableChat")) {
            // check for valid login
            if (ChatApiClient.newInstance().reAuthenticate().getResult()) {
                // Push registration is attempted only after chat re-authentication succeeds. The
                // listener only logs the outcome.
                FcmRegisterDeviceTask.registerDevice(new FcmRegisterDeviceTask.RegisterListener() {
                    @Override
                    public void onResult(FcmRegisterDeviceTask.Result result, String instanceIdToken) {
                        Logger.info("Push registration result: " + result.toString());
                        Logger.info("Push token set? " + PushPreferences.isTokenSentToServer());
                        Logger.info("Push token instance id: " + instanceIdToken);
                        Logger.info("Push registration id: " + PushPreferences.getRegistrationId());
                    }
                });
            } else {
                // Without a valid chat login, registration is skipped and startup still finishes
                // with status 2.
                Logger.warn("Skipping register device for push notifications since there is not a valid chat login.");
            }
        }
        // signal that the startup finished
        postStatusEvent(2);
    }
}
