/*
 * Saves the branded agent's profile as flat keys in the app's shared preferences and answers
 * questions about it, such as the display name, whether the agent is current, an office or due for
 * a refresh. Agents come from an HTTP fetch that must run off the main thread, or are passed
 * straight to applyAgent. saveAgentBranding writes the keys and clearAgentBranding removes every
 * one of them. Both post an AgentEvent and notify HsAnalytics after applying the edit. The
 * agentLastUpdateCheckTime key is set on save and by markAgentUpdateChecked, and it limits
 * refreshes to one per 15 minutes.
 */
package com.aldevex.branding;

import android.content.SharedPreferences;
import android.os.Looper;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.AgentEvent;
import com.aldevex.events.EventBusHelper;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.AgentHttpApi;
import com.aldevex.http.BaseHttpService;
import com.aldevex.models.Agent;
import com.aldevex.models.RosterAgent;
import com.aldevex.tasks.AgentDetailsTask;
import com.aldevex.tasks.BrandAgentTask;
import com.aldevex.tasks.MlsSwitchTask;
import com.aldevex.util.prefs.SharedPreferencesKt;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import timber.log.Timber;

public class AgentUtils {

  /**
   * Called on the fetching background thread once the agent has been saved, and given the same
   * object the fetch returns.
   */
  public interface AgentCallback {
    void onAgentLoaded(Agent agent);
  }

  public static String getCurrentAgentDisplayName() {
    return getAgentDisplayName(null);
  }

  /**
   * With a null agent this reads the saved name and id, so nothing saved gives " ()". Otherwise a
   * RosterAgent with no agent id falls back to its MLS id. Java string concatenation prints a null
   * name or id as the text null. Name N with id 42 gives "N (42)".
   */
  public static String getAgentDisplayName(Agent agent) {
    String id, name;
    if (agent == null) {
      SharedPreferences prefs = BaseApplication.getSharedPreferences();
      id = prefs.getString("agentId", "");
      name = prefs.getString("agentName", "");
    } else {
      id = agent.getAgentId();
      if (id == null && agent instanceof RosterAgent) {
        id = ((RosterAgent) agent).getMlsAgentId();
      }
      name = agent.getName();
    }
    return name + " (" + id + ")";
  }

  /**
   * A null agent clears branding, and so does an agent whose id matches the saved agentId. Any
   * other agent is saved, and the flag is passed on to decide tracking and BrandAgentTask.
   */
  public static void applyAgent(Agent agent, boolean wasUserInitiated) {
    if (agent != null && !isCurrentAgent(agent)) {
      saveAgentBranding(agent, wasUserInitiated);
    } else {
      clearAgentBranding(true);
    }
  }

  /**
   * If agentIsOffice was stored with another type, getBoolean throws ClassCastException. The bad
   * key is then removed so later reads get the default, and false is returned.
   */
  public static boolean isAgentOffice() {
    SharedPreferences prefs = BaseApplication.getSharedPreferences();
    try {
      return prefs.getBoolean("agentIsOffice", false);
    } catch (ClassCastException ignored) {
      prefs.edit().remove("agentIsOffice").apply();
      return false;
    }
  }

  public static boolean isAgentRole() {
    return "agent".equals(BaseApplication.getSharedPreferences().getString("role", ""));
  }

  public static boolean isAgentAppBranded() {
    return BaseApplication.getSharedPreferences().getBoolean("agentIsAppBranded", false);
  }

  /**
   * The saved id defaults to "", and equals returns false for a null argument. So a null agent, or
   * one with a null id, is never current. When nothing is saved, an agent whose id is "" does
   * count as current.
   */
  public static boolean isCurrentAgent(Agent agent) {
    SharedPreferences prefs = BaseApplication.getSharedPreferences();
    String agentId = (agent != null) ? agent.getAgentId() : null;
    String previous = prefs.getString("agentId", "");
    return previous.equals(agentId);
  }

  /**
   * When no check has been stored, the default 0 makes this true. A check 16 minutes ago compares
   * below now minus 15 minutes, so it returns true. A check 10 minutes ago returns false.
   */
  public static boolean isAgentUpdateDue() {
    SharedPreferences prefs = BaseApplication.getSharedPreferences();
    long now = System.currentTimeMillis();
    long agentLastUpdateCheck = prefs.getLong("agentLastUpdateCheckTime", 0);
    return agentLastUpdateCheck < now - TimeUnit.MINUTES.toMillis(15);
  }

  public static void clearAgentBranding(boolean wasUserInitiated) {
    // Tracked before the keys are removed, so the event still carries the outgoing agent's display
    // name.
    if (wasUserInitiated) {
      HsAnalytics.trackEvent(
        "agent branding",
        "remove branded agent",
        getCurrentAgentDisplayName()
      );
    }

    // Removes every key saveAgentBranding writes. The role key is left untouched.
    SharedPreferences prefs = BaseApplication.getSharedPreferences();
    SharedPreferences.Editor editor = prefs.edit();
    editor.remove("agentId");
    editor.remove("mlsAgentId");
    editor.remove("agentName");
    editor.remove("agentFirstName");
    editor.remove("agentLastName");
    editor.remove("agentPhoneNumber");
    editor.remove("agentOfficeName");
    editor.remove("agentOfficePhone");
    editor.remove("agentCellPhone");
    editor.remove("agentEmail");
    editor.remove("agentPhoto");
    editor.remove("agentPhotoWidth");
    editor.remove("agentPhotoHeight");
    editor.remove("agentMlsLogo");
    editor.remove("agentLogo");
    editor.remove("agentLogoWidth");
    editor.remove("agentLogoHeight");
    editor.remove("agentLicenseNumber");
    editor.remove("agentCityName");
    editor.remove("agentStateName");
    editor.remove("agentBackgroundColor");
    editor.remove("agentHeaderColor");
    editor.remove("agentHeaderText");
    editor.remove("agentTextColor");
    editor.remove("agentIsCompany");
    editor.remove("agentIsOffice");
    editor.remove("agentShortUrl");
    editor.remove("agentWebsite");
    editor.remove("agentHostName");
    editor.remove("agentEnabled");
    editor.remove("agentIsAppBranded");
    editor.remove("agentLastUpdateCheckTime");
    SharedPreferencesKt.applySafely(editor);
    BaseHttpService.setCookieLogging(false);

    // A null agent on a BRANDED event tells listeners that branding is gone.
    EventBusHelper.postEvent(new AgentEvent(null, AgentEvent.Type.BRANDED));
    // Always started here with an empty id, whatever wasUserInitiated is.
    BrandAgentTask.start("");
    HsAnalytics.onAgentBrandingChanged();
  }

  public static Agent fetchAgent(String agentId, boolean wasUserInitiated)
    throws IOException, AldeVexException {
    return fetchAgentOnBackground(agentId, true, wasUserInitiated, null);
  }

  public static Agent fetchAgentWithCallback(String agentId, boolean wasUserInitiated, AgentCallback callback)
    throws IOException, AldeVexException {
    return fetchAgentOnBackground(agentId, true, wasUserInitiated, callback);
  }

  /**
   * On the main thread this only logs an error and returns null, without any network call or
   * callback. Off it, the agent is fetched and, when shouldApply is set, saved before the callback
   * runs. A null agent with shouldApply set throws, so the callback never sees null. Both public
   * entry points pass shouldApply as true.
   */
  private static Agent fetchAgentOnBackground(
    String agentId,
    boolean shouldApply,
    boolean wasUserInitiated,
    AgentCallback callback
  ) throws IOException, AldeVexException {
    if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
      AgentHttpApi agentApi = new AgentHttpApi();
      Agent agent = agentApi.getAgent(agentId);

      if (shouldApply) {
        if (agent != null) {
          saveAgentBranding(agent, wasUserInitiated);
        } else throw new AldeVexException("Unable to save Agent because");

      }
      if (callback != null) {
        callback.onAgentLoaded(agent);
      }
      return agent;
    } else {
      Timber.e("Retrieval of an Agent MUST be run on a background thread");
    }
    return null;
  }

  /**
   * Returns false without saving when the agent asks to move branding elsewhere or to unbrand. In
   * both cases the current branding is cleared first, and a move also starts AgentDetailsTask for
   * the target id. Returns true after writing the keys, posting the event and starting any
   * follow-up tasks.
   */
  public static boolean saveAgentBranding(Agent agent, boolean wasUserInitiated) {
    // Checked before shouldUnbrand, so an agent that has both set is treated as a move.
    if (!TextUtils.isEmpty(agent.getMoveBrandingTo())) {
      clearAgentBranding(false);
      AgentDetailsTask.start(agent.getMoveBrandingTo(), false);
      return false;
    } else if (agent.shouldUnbrand()) {
      clearAgentBranding(false);
      return false;
    }

    // The editor changes the existing preferences. Each optional field below is removed when it is
    // empty, so a value from the agent saved before cannot linger.
    SharedPreferences prefs = BaseApplication.getSharedPreferences();
    SharedPreferences.Editor editor = prefs.edit();

    editor.putString("agentId", agent.getAgentId());
    editor.putString("mlsAgentId", agent.getMlsAgentId());
    editor.putString("agentName", agent.getName());
    editor.putString("agentFirstName", agent.getFirstName());
    editor.putString("agentLastName", agent.getLastName());
    editor.putString("agentEmail", agent.getEmail());
    editor.putString("agentCellPhone", agent.getCellPhone());
    editor.putString("agentOfficeName", agent.getOfficeName());
    editor.putString("agentPhoto", agent.getPhotoUrl());
    editor.putInt("agentPhotoWidth", agent.getPhotoWidth());
    editor.putInt("agentPhotoHeight", agent.getPhotoHeight());
    editor.putString("agentMlsLogo", agent.getMlsLogoUrl());
    editor.putString("agentLogo", agent.getLogoUrl());
    editor.putInt("agentLogoWidth", agent.getLogoWidth());
    editor.putInt("agentLogoHeight", agent.getLogoHeight());
    editor.putString("agentLicenseNumber", agent.getLicenseNumber());
    editor.putString("agentCityName", agent.getCity());
    editor.putString("agentStateName", agent.getState());
    // The brand config chooses which of the agent's numbers becomes the single agentPhoneNumber
    // key.
    if (BrandConfig.getInstance().getBoolean("mraAgentBrandUsePrimaryPhone")) {
      editor.putString("agentPhoneNumber", agent.getPrimaryPhone());
    } else {
      editor.putString("agentPhoneNumber", agent.getPhoneNumber());
    }

    String bgColor = agent.getBgColor();
    if (!TextUtils.isEmpty(bgColor)) {
      editor.putString("agentBackgroundColor", bgColor);
    } else {
      editor.remove("agentBackgroundColor");
    }

    String headerColor = agent.getHeaderColor();
    if (!TextUtils.isEmpty(headerColor)) {
      editor.putString("agentHeaderColor", headerColor);
    } else {
      editor.remove("agentHeaderColor");
    }

    String headerText = agent.getHeaderText();
    if (!TextUtils.isEmpty(headerText)) {
      editor.putString("agentHeaderText", headerText);
    } else {
      editor.remove("agentHeaderText");
    }

    String textColor = agent.getTextColor();
    if (!TextUtils.isEmpty(textColor)) {
      editor.putString("agentTextColor", textColor);
    } else {
      editor.remove("agentTextColor");
    }

    String isCompany = agent.getIsCompany();
    if (!TextUtils.isEmpty(isCompany)) {
      editor.putString("agentIsCompany", isCompany);
    } else {
      editor.remove("agentIsCompany");
    }

    String shortUrl = agent.getShortUrl();
    if (!TextUtils.isEmpty(shortUrl)) {
      editor.putString("agentShortUrl", shortUrl);
    } else {
      editor.remove("agentShortUrl");
    }

    String officeName = agent.getOfficeName();
    if (!TextUtils.isEmpty(officeName)) {
      editor.putString("agentOfficeName", officeName);
    }

    String officePhone = agent.getOfficePhone();
    if (!TextUtils.isEmpty(officePhone)) {
      editor.putString("agentOfficePhone", officePhone);
    } else {
      editor.remove("agentOfficePhone");
    }

    String cellPhone = agent.getCellPhone();
    if (!TextUtils.isEmpty(cellPhone)) {
      editor.putString("agentCellPhone", cellPhone);
    }

    String website = agent.getAgentWebsite();
    if (!TextUtils.isEmpty(website)) {
      editor.putString("agentWebsite", website);
    } else {
      editor.remove("agentWebsite");
    }

    editor.putBoolean("agentIsOffice", agent.isOffice());

    String hostName = agent.getHostName();
    if (!TextUtils.isEmpty(hostName)) {
      editor.putString("agentHostName", hostName);
    } else {
      editor.remove("agentHostName");
    }

    editor.putBoolean("agentEnabled", agent.isAgentEnabled());
    // Marks the app as branded and stamps the check time, so isAgentUpdateDue stays false for the
    // next 15 minutes.
    editor.putBoolean("agentIsAppBranded", true);
    editor.putLong("agentLastUpdateCheckTime", System.currentTimeMillis());

    SharedPreferencesKt.applySafely(editor);

    AgentEvent.Type eventType = AgentEvent.Type.BRANDED;
    EventBusHelper.postEvent(new AgentEvent(agent, eventType, wasUserInitiated));

    // Runs only for saves that were not user-initiated.
    if (!wasUserInitiated) {
      BrandAgentTask.start(agent.getAgentId());
    }

    // The MLS switch runs after the new keys are applied, and only when the brand config enables
    // it.
    if (BrandConfig.getInstance().getBoolean("mraMlsSwitchingEnabled")) {
      MlsSwitchTask.start();
    }

    HsAnalytics.onAgentBrandingChanged();

    return true;
  }

  public static void markAgentUpdateChecked() {
    SharedPreferences prefs = BaseApplication.getSharedPreferences();
    SharedPreferences.Editor editor = prefs.edit();
    // Same clock as isAgentUpdateDue() compares against
    editor.putLong("agentLastUpdateCheckTime", System.currentTimeMillis());
    SharedPreferencesKt.applySafely(editor);
  }

  /**
   * Null or empty ids return false and change nothing. Otherwise the role is chosen from
   * substrings, writes the role key, refreshes the analytics role and traits, and returns true.
   * Because "search0" is tested first, an id holding both "search0" and "_idx" becomes
   * listHubMember.
   */
  public static boolean setAgentRole(String agentId) {
    if (!TextUtils.isEmpty(agentId)) {
      String role;
      // Hyphens become underscores only in the local copy used for matching, so "x-idx" turns into
      // "x_idx" and gets the idxMember role.
      agentId = agentId.replace("-", "_");
      if (agentId.contains("search0")) {
        role = "listHubMember";
      } else if (agentId.contains("_idx")) {
        role = "idxMember";
      } else {
        role = "agent";
      }

      SharedPreferences.Editor editor = BaseApplication.getSharedPreferences().edit();
      editor.putString("role", role);
      SharedPreferencesKt.applySafely(editor);

      HsAnalytics.updateRoleProperty();
      HsAnalytics.updateUserTraits();

      return true;
    }

    return false;
  }
}
