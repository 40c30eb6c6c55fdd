/*
 * Shows a non-dismissible dialog inviting the user to share the app, with title, message and photo
 * chosen by whether the user has the agent role. onCreate reads the agent id and name from shared
 * preferences, and the share buttons use them: one opens ChatContainerActivity in share mode, the
 * other runs a ShareAppTask whose result opens the share flow. The task is held in a field so that
 * a second tap or onStop can cancel it, and showNextDialog removes this dialog by tag after each
 * button's path.
 */
package com.aldevex.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.aldevex.BaseApplication;
import com.aldevex.LayoutIds2;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.activities.ChatContainerActivity;
import com.aldevex.branding.AgentUtils;
import com.aldevex.models.ShareTemplate;
import com.aldevex.tasks.ShareAppTask;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.ShareUtil;
import com.aldevex.widgets.ProgressButton;
import com.aldevex.widgets.WebImage;

public class ChatShareAppDescFragment extends BaseDialogFragment
{
    public static final String TAG = ChatShareAppDescFragment.class.getSimpleName();

    protected String agentId;
    protected String agentName;

    /**
     * Most recent share task; null until the send button is first tapped.
     */
    protected ShareAppTask shareRequest;

    public static ChatShareAppDescFragment newInstance()
    {
        ChatShareAppDescFragment fragment = new ChatShareAppDescFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Removes the fragment by tag only when it is shown as an alert dialog; otherwise it is left
     * in place.
     */
    protected void showNextDialog()
    {
        if (isAlertDialog())
            FragmentTransactions.removeFragmentByTag(getFragmentManager(), TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = BaseApplication.getSharedPreferences();
        // agentId defaults to null and agentName to an empty string when nothing is stored.
        agentId = preferences.getString("agentId", null);
        agentName = preferences.getString("agentName", "");
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Any pending share request is cancelled when the dialog stops, with the flag passed as
        // true.
        TaskUtils.cancelTask(shareRequest, true);
    }

    @Override
    public int getTitleResId()
    {
        return 0;
    }

    @Override
    protected View createContentView(LayoutInflater inflate, ViewGroup group, Bundle savedInstanceState)
    {

        View rootView = inflate.inflate(LayoutIds2.shareAppDescription, group, false);
        if (rootView != null)
        {
            boolean isAgentRole = AgentUtils.isAgentRole();

            TextView textView = (TextView) rootView.findViewById(android.R.id.title);
            TextView shareMessage = (TextView) rootView.findViewById(android.R.id.message);

            if (isAgentRole)
            {
                textView.setText(StringIds.agentShareTitle);
                shareMessage.setText(StringIds.agentShareMessage);
            }
            else
            {
                textView.setText(StringIds.shareTitle);
                shareMessage.setText(StringIds.shareMessage);
            }

            WebImage realtorImage = (WebImage) rootView.findViewById(android.R.id.icon);
            if (realtorImage != null)
            {
                SharedPreferences appSp = BaseApplication.getSharedPreferences();
                String agentPhotoUrl =  appSp.getString("agentPhoto", "");
                // The photo is downloaded only for the agent role with a non-empty stored URL; in
                // every other case the image view is hidden.
                if(!TextUtils.isEmpty(agentPhotoUrl) && isAgentRole)
                {
                    realtorImage.downloadImage(agentPhotoUrl);
                }
                else
                {
                    realtorImage.setVisibility(View.GONE);
                }
            }

            Button shareButton = (Button) rootView.findViewById(ViewIds.shareButton);
            shareButton.setTypeface(shareButton.getTypeface(), Typeface.BOLD);
            shareButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (getActivity() != null)
                    {
                        Intent intent = new Intent(getActivity(), ChatContainerActivity.class);
                        intent.putExtra("isShareThisApp", true);
                        // The activity is started for a result with request code 101, and the
                        // dialog is then closed by showNextDialog even when no activity was
                        // attached.
                        getActivity().startActivityForResult(intent, 101);
                    }
                    showNextDialog();
                }
            });

            final ProgressButton shareSend = (ProgressButton) rootView.findViewById(ViewIds.shareProgressButton);
            shareSend.setTypefaceAll(null, Typeface.BOLD);
            shareSend.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // A share request is already running
                    if (TaskUtils.cancelTask(shareRequest, false))
                        return;

                    shareRequest = new ShareAppTask(agentId, new ShareAppTask.Listener()
                    {
                        @Override
                        public void onShareInfo(ShareTemplate shareTemplate)
                        {
                            ShareUtil.shareApp(getContext(), shareTemplate, agentId, agentName);
                            shareSend.setIsLoading(false);
                            showNextDialog();
                        }
                    });

                    // Show progress while the share info is being loaded
                    boolean done = ShareUtil.shareAppViaTask(getContext(), shareRequest, agentId, agentName);
                    // When shareAppViaTask returns false the button shows loading and progress
                    // text until onShareInfo turns loading off.
                    if (!done)
                    {
                        shareSend.setIsLoading(true);
                        shareSend.setText(getStringIfAttached(StringIds.shareInProgress));
                    }
                }
            });
        }
        return rootView;
    }

    @Override
    public String getScreenName()
    {
        return TAG;
    }

    @Override
    public int getPhoneStyle()
    {
        return ViewIds.phoneStyle;
    }

    @Override
    public int getTabletStyle()
    {
        return -9999;
    }

    @Override
    public boolean isDismissible()
    {
        // Returns false, so the dialog is not dismissible.
        return false;
    }
}
