/*
 * Shows the saved preferred agent's profile in a dialog, reading every field from the app's shared
 * preferences and binding it into the inflated layout. createContentView inflates the view, places
 * the MLS logo and the photo, then calls populateAgentInfo, which fans out to bindPhone, bindEmail
 * and setupChat. All of these go through the rootView field, so they have nothing to bind before
 * inflation. Buttons lead to three actions: editing the profile with a shared-element transition,
 * opening a brand prompt dialog, or clearing the current agent, with an optional confirmation
 * dialog chosen by brand config.
 */
package com.aldevex.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldevex.BaseApplication;
import com.aldevex.LayoutIds2;
import com.aldevex.StringIds;
import com.aldevex.TransitionIds;
import com.aldevex.ViewIds;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.branding.AgentUtils;
import com.aldevex.config.BrandConfig;
import com.aldevex.util.EmailValidator;
import com.aldevex.util.PhoneUtils;
import com.aldevex.widgets.InlineMessageView;
import com.aldevex.widgets.WebImage;

public class AgentProfileFragment extends BaseDialogFragment {
    public static final String TAG = AgentProfileFragment.class.getSimpleName();
    /**
     * Inflated layout, assigned in createContentView; populateAgentInfo checks it for null, while
     * the bind and setup methods expect it to be set already.
     */
    private View rootView;

    /**
     * The arguments bundle is empty because everything displayed is read from shared preferences
     * when the view is created.
     */
    public static AgentProfileFragment newInstance() {
        AgentProfileFragment fragment = new AgentProfileFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Opens the edit-profile screen, animating the tapped button and the agent photo into it on
     * Lollipop and later. The transition names in each pair have to match the names on the
     * counterpart views in the edit screen, or the shared elements are not linked. Below Lollipop,
     * or when detached from an activity, both pairs stay null and the screen opens without shared
     * elements.
     */
    void showEditProfile(View editButton) {
        EditProfileFragment modal = EditProfileFragment.newInstance();
        Pair<View, String> buttonPair = null;
        Pair<View, String> imagePair = null;
        if (getActivity() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // One inflated transition serves both entering and returning, so the photo and button
            // animate both ways, while this profile fades out and the edit screen fades in.
            Transition transition = TransitionInflater.from(getActivity()).inflateTransition(TransitionIds.agentProfileTransition);
            modal.setSharedElementEnterTransition(transition);
            modal.setEnterTransition(new Fade());
            this.setExitTransition(new Fade());
            modal.setSharedElementReturnTransition(transition);

            View agentImage = rootView.findViewById(ViewIds.agentImage);
            buttonPair = Pair.create(editButton, "actionButton");
            imagePair = Pair.create(agentImage, "agentImage");
        }

        FragmentTransactions.showFragment(getFragmentManager(), modal, buttonPair, imagePair);
        HsAnalytics.trackEvent("agent branding", "edit my profile",
                AgentUtils.getCurrentAgentDisplayName());
    }

    /**
     * Shows the brand prompt as an alert-style dialog, and does nothing when detached from an
     * activity. If a brand is applied, this profile closes itself only when it is itself shown as
     * an alert dialog; declining leaves everything as it is.
     */
    void showRemoveBrandPrompt() {
        if (getActivity() != null) {
            HsAnalytics.trackEvent("agent branding", "tap remove branded agent",
                    AgentUtils.getCurrentAgentDisplayName());
            BrandPromptDialogFragment modal = BrandPromptDialogFragment.newInstance(null,
                    new BrandPromptDialogFragment.Listener() {
                        @Override
                        public void onBrandApplied() {
                            if (isAlertDialog()) {
                                dismissDialog();
                            }
                        }

                        @Override
                        public void onDeclined() {
                        }
                    });
            modal.setAlertDialogMode(true);
            modal.show(getFragmentManager(), BrandPromptDialogFragment.class.getSimpleName());
        }
    }

    /**
     * Clears the current agent's branding and closes this profile. When the brand config flag is
     * on, clearing waits for a confirmation dialog: Remove clears and dismisses, while Cancel only
     * logs an analytics event and leaves the profile open. With the flag off, branding is cleared
     * at once.
     */
    void removeBrandedAgent () {
        HsAnalytics.trackEvent("agent branding", "tap remove branded agent",
                AgentUtils.getCurrentAgentDisplayName());

        boolean showRemovalPrompt = BrandConfig.getInstance().getBoolean(
                "mraAgentRemovalConfirmationDialog");
        if (showRemovalPrompt) {
            SharedPreferences prefs = BaseApplication.getSharedPreferences();
            String agentName = prefs.getString("agentName", "");

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setTitle("Remove Agent?")
                    .setMessage("Do you want to remove " + agentName + " as your preferred agent?")
                    .setPositiveButton("Remove", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            AgentUtils.clearAgentBranding(true);
                            // close the profile dialog.
                            dismissDialog();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            HsAnalytics.trackEvent("agent branding", "decline remove branded agent",
                                    AgentUtils.getCurrentAgentDisplayName());
                        }
                    });

            AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.show();

        }
        else {
            AgentUtils.clearAgentBranding(true);
            // close the profile dialog.
            dismissDialog();
        }
    }

    @Override
    public int getPhoneStyle() {
        return -9999;
    }

    /**
     * Rebinds every profile field, reading each value fresh, so calling it again after the
     * preferences change shows the new data. Missing keys default to an empty string: the office
     * name and license number then hide their views, while the agent name view stays visible with
     * empty text. Does nothing before the layout is inflated.
     */
    public void populateAgentInfo() {
        if (rootView != null) {
            SharedPreferences prefs = BaseApplication.getSharedPreferences();

            TextView nameText = (TextView)rootView.findViewById(ViewIds.agentNameText);
            if (nameText != null) {
                String agentName = prefs.getString("agentName", "");
                nameText.setText(agentName);
            }

            TextView officeNameText = (TextView)rootView.findViewById(ViewIds.officeNameText);
            if (officeNameText != null) {
                String officeName = prefs.getString("agentOfficeName", "");
                officeNameText.setText(officeName);
                officeNameText.setVisibility(TextUtils.isEmpty(officeName) ? View.GONE : View.VISIBLE);
            }

            String agentPhotoUrl = prefs.getString("agentPhoto", "");
            // The photo is requested here as well as in createContentView, so a later call picks
            // up a changed photo URL.
            WebImage agentImage = (WebImage)rootView.findViewById(ViewIds.agentImage);
            if (agentImage != null) {
                agentImage.downloadImage(agentPhotoUrl);
            }

            // bind email and phone data.
            bindPhone();
            bindEmail();

            // chat
            setupChat();

            TextView licenseNumberText = (TextView)rootView.findViewById(ViewIds.licenseNumberText);
            if (licenseNumberText != null) {
                String licenseNumber = prefs.getString("agentLicenseNumber", "");
                if (!TextUtils.isEmpty(licenseNumber)) {
                    licenseNumberText.setVisibility(View.VISIBLE);
                    licenseNumberText.setText(licenseNumber);
                }
                else {
                    licenseNumberText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Shows the email text, the email button and its label only when a non-empty address is saved.
     * The click listener is attached even when the button is hidden, and it captures the address
     * read at bind time, so a changed email needs another bind to take effect. The label is
     * updated only if the button exists in the layout.
     */
    void bindEmail() {
        TextView emailText = (TextView)rootView.findViewById(ViewIds.emailText);
        if (emailText != null) {
            SharedPreferences prefs = BaseApplication.getSharedPreferences();
            String email = prefs.getString("agentEmail", "");
            boolean hasEmail = !TextUtils.isEmpty(email);
            emailText.setVisibility(hasEmail ? View.VISIBLE : View.GONE);
            emailText.setText(email);

            // also update the click listener.
            View emailButton = rootView.findViewById(ViewIds.emailButton);
            if (emailButton != null) {
                View emailLabel = rootView.findViewById(ViewIds.emailLabel);
                if (emailLabel != null) {
                    emailLabel.setVisibility(hasEmail ? View.VISIBLE : View.GONE);
                }

                emailButton.setVisibility(hasEmail ? View.VISIBLE : View.GONE);
                emailButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EmailValidator.sendEmail(getActivity(), email);
                        HsAnalytics.trackEvent("agent branding", "email branded agent",
                                AgentUtils.getCurrentAgentDisplayName(), "EmailBrandedAgent");
                    }
                });
            }
        }
    }

    /**
     * Asks the chat widget whether the agent can receive messages and shows or hides the whole
     * chat section from the asynchronous answer, so the section keeps its layout visibility until
     * the callback arrives. Missing IDs are read as empty strings.
     */
    void setupChat() {
        SharedPreferences prefs = BaseApplication.getSharedPreferences();
        String agentId = prefs.getString("agentId", "");
        String mlsAgentId = prefs.getString("mlsAgentId", "");

        InlineMessageView messageView = (InlineMessageView)rootView.findViewById(ViewIds.chatMessageView);
        if (messageView != null && agentId != null && mlsAgentId != null) {
            final View chatSection = rootView.findViewById(ViewIds.chatSection);
            messageView.lookupRecipient(agentId, mlsAgentId, new InlineMessageView.ChatStatusListener() {
                @Override
                public void onRecipientChecked(boolean canReceiveMessages) {
                    chatSection.setVisibility(canReceiveMessages ? View.VISIBLE : View.GONE);
                }

                @Override
                public void onMessageSent(boolean success) {
                }
            });

            String agentName = prefs.getString("agentName", "");
            // The agent's name becomes the recipient hint, and analytics for messages sent from
            // here use the display name that AgentUtils returns for a null argument.
            messageView.setSendToHint(agentName);
            String displayName = AgentUtils.getAgentDisplayName(null);
            messageView.setAnalyticsParams("chat", "send from agent profile", displayName);
        }
    }

    /**
     * Like bindEmail, ties the visibility of the phone text, button and label to whether a
     * non-empty number is saved. The call-or-text listener is attached only when
     * PhoneUtils.hasPhone() is true; otherwise this code gives the button no click listener. The
     * contact dialog's callbacks record which action was picked.
     */
    void bindPhone() {
        TextView phoneText = (TextView)rootView.findViewById(ViewIds.phoneText);
        if (phoneText != null) {
            SharedPreferences prefs = BaseApplication.getSharedPreferences();
            final String phone = prefs.getString("agentPhoneNumber", "");
            boolean hasPhone = !TextUtils.isEmpty(phone);
            phoneText.setVisibility(hasPhone ? View.VISIBLE : View.GONE);
            phoneText.setText(phone);

            View phoneButton = rootView.findViewById(ViewIds.phoneButton);
            if (phoneButton != null) {
                phoneButton.setVisibility(hasPhone ? View.VISIBLE : View.GONE);
                if (PhoneUtils.hasPhone()) {
                    phoneButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PhoneUtils.PhoneActionListener listener = new PhoneUtils.PhoneActionListener() {
                                @Override
                                public void onDial(String phoneNumber) {
                                    HsAnalytics.trackEvent("agent branding", "call branded agent",
                                            AgentUtils.getCurrentAgentDisplayName(), "CallBrandedAgent");
                                }

                                @Override
                                public void onSms(String phoneNumber) {
                                    HsAnalytics.trackEvent("agent branding", "text branded agent",
                                            AgentUtils.getCurrentAgentDisplayName(), "TextBrandedAgent");
                                }
                            };
                            PhoneUtils.showContactDialog(getActivity(), phone, listener);
                        }
                    });
                }

                // The label follows the number's presence, but it is updated only when the phone
                // button exists in the layout.
                View phoneLabel = rootView.findViewById(ViewIds.phoneLabel);
                if (phoneLabel != null) {
                    phoneLabel.setVisibility(hasPhone ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    /**
     * Users in the agent role get a different title string.
     */
    @Override
    public  int getTitleResId() {
        return AgentUtils.isAgentRole() ?
                StringIds.agentProfileRoleLayout : StringIds.agentProfileLayout;
    }

    /**
     * Builds the profile view. The order matters: the MLS logo decision comes first because the
     * photo's layout depends on it, and populateAgentInfo runs only after rootView is assigned
     * because it reads through that field.
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutIds2.fragmentAgentProfile, container, false);
        if (rootView != null) {
            SharedPreferences prefs = BaseApplication.getSharedPreferences();
            boolean hasMlsLogo = false;
            WebImage mlsLogoImage = (WebImage)rootView.findViewById(ViewIds.mlsLogoImage);
            if (mlsLogoImage != null) {
                String mlsLogoUrl = prefs.getString("agentMlsLogo", "");
                // The logo shows only for the agent role with a non-empty URL; for example, a
                // saved logo URL for a user outside the agent role still leaves it hidden.
                hasMlsLogo = !TextUtils.isEmpty(mlsLogoUrl) && AgentUtils.isAgentRole();
                if (hasMlsLogo) {
                    mlsLogoImage.downloadImage(mlsLogoUrl);
                }
                mlsLogoImage.setVisibility(hasMlsLogo ? View.VISIBLE : View.GONE);
            }

            WebImage agentImage = (WebImage)rootView.findViewById(ViewIds.agentImage);
            if (agentImage != null) {
                String agentPhotoUrl = prefs.getString("agentPhoto", "");
                agentImage.downloadImage(agentPhotoUrl);
                // With the logo hidden, the photo is centered instead of sitting left of the logo:
                // a LEFT_OF anchor of 0 removes that rule, and the right margin that spaced it
                // from the logo is dropped. This applies only when the parent is a RelativeLayout.
                if (!hasMlsLogo && agentImage.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                    // fix up layout parameters since mls logo is hidden.
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)agentImage.getLayoutParams();
                    lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    lp.addRule(RelativeLayout.LEFT_OF, 0);
                    lp.rightMargin = 0;
                    agentImage.setLayoutParams(lp);
                }
            }

            populateAgentInfo();

            // Set only when the remove-brand-prompt button exists, so the edit button below also
            // depends on that button being in the layout.
            boolean isBrandedAgent = false;
            View removeBrandPromptButton = rootView.findViewById(ViewIds.removeBrandPromptButton);
            if (removeBrandPromptButton != null) {
                isBrandedAgent = AgentUtils.isAgentRole();
                // The brand prompt button is hidden for agent-role users and shown for everyone
                // else.
                removeBrandPromptButton.setVisibility(isBrandedAgent ? View.GONE : View.VISIBLE);
                removeBrandPromptButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showRemoveBrandPrompt();
                    }
                });
            }

            View removeAgentButton = rootView.findViewById(ViewIds.removeAgentButton);
            // The remove-agent button is shown and wired, then hidden again unless the brand
            // config enables agent branding removal.
            if (removeAgentButton != null) {
                removeAgentButton.setVisibility(View.VISIBLE);
                removeAgentButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeBrandedAgent();
                    }
                });
                if (!BrandConfig.getInstance().getBoolean("mraRemoveAgentBranding")) {
                    removeAgentButton.setVisibility(View.GONE);
                }
            }

            View editProfileButton = rootView.findViewById(ViewIds.editProfileButton);
            // Edit is offered only to agent-role users and only if the remove-brand-prompt button
            // was found; otherwise the button keeps the visibility set in the layout.
            if (editProfileButton != null && isBrandedAgent && AgentUtils.isAgentRole()) {
                editProfileButton.setVisibility(View.VISIBLE);
                editProfileButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showEditProfile(v);
                    }
                });
            }
        }
        return rootView;
    }

    @Override
    public String getScreenName() {
        return TAG;
    }
}
