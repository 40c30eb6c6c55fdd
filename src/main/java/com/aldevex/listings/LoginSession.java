package com.aldevex.listings;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.branding.AgentUtils;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.listingdetails.views.RequestInfoView;
import com.aldevex.models.Agent;
import com.aldevex.models.Login;

import java.io.IOException;
import java.util.HashMap;

public abstract class LoginSession {

    /**
     * Get the username for the currently logged in user
     *
     * @return The username or null if not logged in.
     */
    public static String getUsername() {
        SharedPreferences prefs = BaseApplication.getSharedPreferences();

        // Read the username first and fall back to the email if the username is empty.
        String username = prefs.getString("username", null);
        if (!TextUtils.isEmpty(username)) {
            return username;
        }

        String email = prefs.getString("email", null);
        if (!TextUtils.isEmpty(email)) {
            return email;
        }

        return null;
    }

    /**
     * Check to see if there is a logged in user
     *
     * @return true if there is a logged in user, otherwise false
     */
    public static boolean isLoggedIn() {
        SharedPreferences prefs = BaseApplication.getSharedPreferences();
        // A missing key reads as false, which is the state logout() leaves behind.
        return prefs.getBoolean("loggedIn", false);
    }

    /**
     * log out the current user
     */
    public static boolean logout() {
        try {
            SharedPreferences.Editor editor = BaseApplication.getSharedPreferences().edit();
            editor.remove("username");
            editor.remove("email");
            editor.remove("password");
            editor.remove("fullName");
            editor.remove("firstName");
            editor.remove("lastName");
            editor.remove("vowRegistration");
            editor.remove("loggedIn");
            editor.apply();

            // This runs after apply(), so if it throws, logout() returns false even though the
            // session keys are already removed.
            FavoritesManager.getInstance().clearFavorites();
            RequestInfoView.clearRequestFormPreferences();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * login must not be null, since its fields are read before any check.
     */
    public static void saveLogin(String username, String password, Login login, final boolean applyBranding) {
        SharedPreferences prefs = BaseApplication.getSharedPreferences();

        SharedPreferences.Editor sp = BaseApplication.getSharedPreferences().edit();
        sp.putString("username", username);
        // The email key also gets the username, so getUsername() returns the same value whichever
        // key it reads.
        sp.putString("email", username);
        sp.putString("password", password);
        sp.putString("fullName", login.getName());
        sp.putString("firstName", login.getFirstName());
        sp.putString("lastName", login.getLastName());
        sp.putBoolean("vowRegistration", login.isVowRegistered());
        sp.putBoolean("loggedIn", true);
        sp.apply();

        // Set the branded agent if indicated from the login response.
        String loginAgentId = login.getAgentId();
        // When the login response carries no agent id, the agent id already stored in preferences
        // is used instead.
        if (loginAgentId == null)
            loginAgentId = prefs.getString("agentId", null);
        // An agent id of "0" is treated the same as no agent, so no fetch is made.
        if (loginAgentId != null && !"0".equals(loginAgentId)) {
            try {
                AgentUtils.fetchAgentWithCallback(loginAgentId, false, new AgentUtils.AgentCallback() {
                    @Override
                    public void onAgentLoaded(Agent agent) {
                        // The agent is fetched whether or not applyBranding is set; the flag only
                        // decides whether the analytics event is sent.
                        if (applyBranding && agent != null) {
                            HashMap<String, String> map = new HashMap<>();
                            map.put("Agent Id", agent.getAgentId());
                            HsAnalytics.trackEvent("agent branding", "set branded agent from sign in", AgentUtils.getAgentDisplayName(agent), "AgentBrandingViaLogin", map);
                        }
                    }
                });
            } catch (IOException | AldeVexException e) {
                // we tried setting branding but failed
                e.printStackTrace();
            }
        }

        //Save the favorites from our login response now
        syncFavorites(login);

        //Save the hidden listings from our login response now
        syncHiddenListings(login);

        HsAnalytics.flush();
    }

    /**
     * For use when receiving the login response. This will clear the local
     * list of favorites and save what was received in the login response.
     */
    public static void syncFavorites(Login login) {
        FavoritesManager favoritesManager = FavoritesManager.getInstance();
        // Favorites are cleared even when the response has no list, so a null list leaves the user
        // with no favorites.
        favoritesManager.clearFavorites();
        if (login.getFavorites() != null) {
            for (String mls : login.getFavorites()) {
                favoritesManager.markFavorite(mls);
            }
        }
    }

    /**
     * For use when receiving the login response. This will clear the local
     * list of hidden listings and save what was received in the login response.
     */
    public static void syncHiddenListings(Login login) {
        HiddenManager hiddenManager = HiddenManager.getInstance();
        // Hidden listings are cleared even when the response has no list, so a null list leaves
        // none hidden.
        hiddenManager.clearHidden();
        if (login.getHiddenListings() != null) {
            for (String mls : login.getHiddenListings()) {
                hiddenManager.markHidden(mls);
            }
        }
    }

    /**
     * Only the flag changes; the stored names stay, so getUsername() can still return a value
     * while logged out.
     */
    public static void setLoggedIn(boolean loggedIn) {
        SharedPreferences.Editor sp = BaseApplication.getSharedPreferences().edit();
        sp.putBoolean("loggedIn", loggedIn);
        sp.apply();
    }

}
