/*
 * Shows a simple dialog with a close button and counts in shared preferences how many times it has
 * been shown. Callers check shouldShowMessage, which allows showing while the stored count is
 * below 3. onStart increments the count at most once per fragment instance, guarded by
 * seenThisSession. Both the close button and a cancel call dismissDialog.
 */
package com.aldevex.fragments;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldevex.BaseApplication;
import com.aldevex.LayoutIds;

public class MessageAnyOneFragment extends BaseDialogFragment
{
    public static final String fragmentTag = MessageAnyOneFragment.class.getSimpleName();

    public MessageAnyOneFragment()
    {
    }

    @Override
    public int getTitleResId()
    {
        return 0;
    }

    public static MessageAnyOneFragment newInstance()
    {
        MessageAnyOneFragment mrf = new MessageAnyOneFragment();

        Bundle args = new Bundle();

        mrf.setArguments(args);

        return mrf;
    }

    /**
     * Counts 0, 1 and 2 return true; from 3 on it returns false, so the message can be counted at
     * most three times before callers stop showing it.
     */
    public static boolean shouldShowMessage()
    {
        SharedPreferences prefs = BaseApplication.getSharedPreferences();
        int seen = prefs.getInt("fragment_messageAnyOneSeenCount", 0);

        boolean result = seen < 3 ? true : false;

        return result;
    }

    /**
     * Reads the count and writes it back plus one. apply saves the change asynchronously, while
     * the in-memory preferences reflect it right away.
     */
    void recordSeen()
    {
        SharedPreferences prefs = BaseApplication.getSharedPreferences();
        int seen = prefs.getInt("fragment_messageAnyOneSeenCount", 0);

        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt("fragment_messageAnyOneSeenCount", seen + 1);
        editor.apply();

        seenThisSession = true;
    }

    /**
     * Lives only in this instance, so onStart running again on the same fragment does not count a
     * second time, but a new instance counts afresh.
     */
    boolean seenThisSession;

    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);

        // Besides the base handling, cancelling (for example with back or an outside tap) goes
        // through the same dismissDialog path as the close button.
        dismissDialog();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if (!seenThisSession)
        {
            recordSeen();
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View rootView = inflater.inflate(LayoutIds.fragmentMessageAnyOne, container, false);

        if (rootView != null)
        {
            // The close button is looked up by a framework id, and the lint resource-type warning
            // for that id is suppressed.
            @SuppressWarnings("ResourceType")
            View closeButton = rootView.findViewById(android.R.id.closeButton);

            if (closeButton != null)
            {
                closeButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        dismissDialog();
                    }
                });
            }
        }

        return rootView;
    }

    @Override
    public String getScreenName()
    {
        return fragmentTag;
    }
}
