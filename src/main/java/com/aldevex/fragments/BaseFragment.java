/*
 * Base for plain fragments that picks a value from FragmentTransactions by phone or tablet layout
 * and offers a back-press hook.
 */
package com.aldevex.fragments;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment
{
    public int getThemeResId() {
        return FragmentTransactions.isPhoneLayout()
                ? getPhoneThemeResId()
                : getTabletThemeResId();
    }

    public int getTabletThemeResId() {
        return FragmentTransactions.DEFAULT_CONTAINER_ID;
    }

    public int getPhoneThemeResId() {
        return FragmentTransactions.FALLBACK_CONTAINER_ID;
    }

    /**
     * Returning false leaves the back press unconsumed; subclasses return true to keep it.
     */
    public boolean onBackPressed() {
        return false;
    }
}
