package com.aldevex.util;

import androidx.fragment.app.FragmentManager;

import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.VowAccountEvent;
import com.aldevex.fragments.FragmentTransactions;
import com.aldevex.fragments.VowDialogFragment;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;

import java.util.ArrayList;

/**
 * The consumer account: MLS switching, default status options and the VOW account prompt.
 */
public final class AccountUtils {

    /**
     * Told when a sign-in or registration ends.
     */
    public interface AccountListener {
        /**
         * wasCanceled is true when the user left without signing in or registering.
         */
        void onAccountAction(boolean wasCanceled, boolean requiresCheckout);
    }

    private AccountUtils() {
    }

    public static boolean isMlsSwitchingEnabled() {
        // Read from the brand config; a missing flag reads as false there.
        return BrandConfig.getInstance().getBoolean("mraMlsSwitchingEnabled");
    }

    /**
     * @return the id of the MLS the user switched to, or null
     */
    public static String getSelectedMlsId() {
        // Null until an MLS has been switched to.
        return BaseApplication.getSharedPreferences().getString("currentMlsId", null);
    }

    public static boolean hasDefaultStatusOptions() {
        // Reads the status list from BrandConfig on every call.
        return !getDefaultStatusOptions().isEmpty();
    }

    /**
     * @return the property statuses searched by default (the flagged items of the current status list)
     */
    public static ArrayList<OptionItem> getDefaultStatusOptions() {
        OptionList statuses = BrandConfig.getInstance().getOptionList("mraFilterPropertyStatusList");
        // A brand without a status list has no default statuses, so hasDefaultStatusOptions is
        // false.
        return statuses != null ? statuses.getFlaggedItems() : new ArrayList<OptionItem>();
    }

    /**
     * Asks the user to sign in to (or register) a VOW account before running a search that needs one.
     */
    public static void showAccountDialog(FragmentManager fragmentManager, FilterCriteria criteria) {
        // The criteria travel in the VowAccountEvent handed to the dialog.
        FragmentTransactions.showDialog(fragmentManager, VowDialogFragment.newInstance(new VowAccountEvent(criteria)));
    }
}
