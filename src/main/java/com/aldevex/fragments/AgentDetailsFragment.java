/*
 * Dialog that shows one roster agent taken from its arguments: a photo with an initials badge, the
 * name, license, location and office, and then one row for each extra field. Extra rows are found
 * through ids built from a name prefix plus the extra's list index, so the layout must declare
 * numbered views for every index it shows. Tapping a row goes through handleExtraAction to send an
 * email, open a call or text chooser, or open a web page, and analytics are recorded along the
 * way. A branding button can make this agent the branded one, a My Listings button posts an
 * AnnotationEvent with criteria built from the agent, and an inline footer checks whether the
 * agent can receive chat messages.
 */
package com.aldevex.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.aldevex.ColorRes;
import com.aldevex.DimenRes;
import com.aldevex.DrawableIds2;
import com.aldevex.FilterCriteria;
import com.aldevex.LayoutIds2;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.activities.WebActivity;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.branding.AgentUtils;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.EventBusHelper;
import com.aldevex.models.RosterAgent;
import com.aldevex.models.RosterAgentExtra;
import com.aldevex.search.SearchCriteriaFactory;
import com.aldevex.tasks.AgentDetailsTask;
import com.aldevex.util.EmailValidator;
import com.aldevex.util.PhoneUtils;
import com.aldevex.widgets.InlineMessageView;
import com.aldevex.widgets.TextBadgeDrawable;
import com.aldevex.widgets.WebImage;

import java.util.HashMap;
import java.util.Map;

public class AgentDetailsFragment extends BaseDialogFragment {

    public static final String TAG = AgentDetailsFragment.class.getSimpleName();

    /**
     * Read from the arguments in onCreate; all the view code below assumes it is non-null.
     */
    RosterAgent agent;

    /**
     * Looks up an id by name at runtime, for example "agent_key_3"; getIdentifier returns 0 when
     * the package has no id with that name.
     */
    private int getResourceId(String name) {
        return getResources().getIdentifier(name, "id", getContext().getPackageName());
    }

    public static AgentDetailsFragment newInstance(RosterAgent agent) {
        AgentDetailsFragment fragment = new AgentDetailsFragment();
        Bundle args = new Bundle();
        args.putParcelable("agent", agent);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getTitleResId() {
        return StringIds.agentDetailsTitle;
    }

    @Override
    public int getPhoneStyle() {
        return -9999;
    }

    /**
     * Turns the extra's action type into an effect: EMAIL sends mail to the target, PHONE opens a
     * chooser whose dial and SMS callbacks log analytics, HTTP and HTTPS open the target in
     * WebActivity, and any other type does nothing.
     */
    void handleExtraAction(RosterAgentExtra extra) {
        switch (extra.getActionType()) {
            case EMAIL:
                EmailValidator.sendEmail(getActivity(), extra.getActionTarget());
                HsAnalytics.trackEvent("agent roster", "email agent", AgentUtils.getAgentDisplayName(agent), "EmailAgentViaDirectory");
                break;
            case PHONE:
                // Built once and shared by both the dial and SMS callbacks, with the agent's id
                // and name.
                final Map<String, String> analyticsParams = new HashMap<>();
                analyticsParams.put("Agent Id", agent.getAgentId());
                analyticsParams.put("Agent Name", agent.getName());
                PhoneUtils.showContactDialog(getActivity(), extra.getActionTarget(), new PhoneUtils.PhoneActionListener() {
                    @Override
                    public void onDial(String phoneNumber) {
                        HsAnalytics.trackEvent("agent roster", "call agent", AgentUtils.getAgentDisplayName(agent), "CallAgentViaDirectory", analyticsParams);
                    }

                    @Override
                    public void onSms(String phoneNumber) {
                        HsAnalytics.trackEvent("agent roster", "text agent", AgentUtils.getAgentDisplayName(agent), "TextAgentViaDirectory", analyticsParams);
                    }
                });
                break;
            case HTTP:
            case HTTPS:
                // Both schemes go to the same in-app web page, with the target passed as an intent
                // extra.
                Intent intent = new Intent(getActivity(), WebActivity.class);
                intent.putExtra("com.aldevex.URL", extra.getActionTarget());
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is dereferenced without a check, so the fragment must be created through
        // newInstance.
        agent = getArguments().getParcelable("agent");
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutIds2.fragmentAgentDetails, container, false);

        WebImage photo = (WebImage) rootView.findViewById(ViewIds.agentPhoto);
        if (photo != null) {
            // The same initials badge is used while the photo loads and when loading fails, so an
            // agent without a photo still shows initials.
            TextBadgeDrawable textBadge = new TextBadgeDrawable(agent.getInitials(), getResources().getDimensionPixelSize(DimenRes.agentBadgeTextSize));
            photo.setLoadingDrawable(textBadge);
            photo.setErrorDrawable(textBadge);
            photo.downloadImage(agent.getPhotoUrl());
        }

        // Each of the four fixed text fields has its text set first and is then hidden when its
        // value is null or empty.
        TextView name = (TextView) rootView.findViewById(ViewIds.agentName);
        if (name != null) {
            name.setText(agent.getName());
            if (TextUtils.isEmpty(agent.getName())) {
                name.setVisibility(View.GONE);
            }
        }

        TextView license = (TextView) rootView.findViewById(ViewIds.agentLicense);
        if (license != null) {
            license.setText(agent.getLicenseNumber());
            if (TextUtils.isEmpty(agent.getLicenseNumber())) {
                license.setVisibility(View.GONE);
            }
        }

        TextView location = (TextView) rootView.findViewById(ViewIds.agentLocation);
        if (location != null) {
            location.setText(agent.getLocation());
            if (TextUtils.isEmpty(agent.getLocation())) {
                location.setVisibility(View.GONE);
            }
        }

        TextView office = (TextView) rootView.findViewById(ViewIds.agentOffice);
        if (office != null) {
            office.setText(agent.getOfficeName());
            if (TextUtils.isEmpty(agent.getOfficeName())) {
                office.setVisibility(View.GONE);
            }
        }

        // Stays true unless the branding button exists and is hidden; the My Listings button only
        // appears once it is false, so that button takes the branding button's place.
        boolean addEmptyRow = true;

        Button addBranding = (Button) rootView.findViewById(ViewIds.addBrandingButton);
        if (addBranding != null) {
            addBranding.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts the details task for this agent with flag true and saves the
                    // branding. The dialog is closed only when it is shown as an alert dialog, and
                    // the event is then logged.
                    AgentDetailsTask.start(agent.getAgentId(),true);
                    AgentUtils.saveAgentBranding(agent, true);

                    if(isAlertDialog()){ dismissDialog(); }

                    HsAnalytics.trackEvent("agent branding","set branded agent from directory",AgentUtils.getAgentDisplayName(agent),"AgentBrandingViaDirectory");
                }
            });

            // Hide if not applicable
            if (AgentUtils.isAgentRole() || AgentUtils.isCurrentAgent(agent) || !agent.isBrandingAllowed()) {
                // The button is hidden for users in the agent role, for the agent who is already
                // current, or when branding is not allowed; any of these also clears addEmptyRow.
                addBranding.setVisibility(View.GONE);
                addEmptyRow = false;
            }
        }

        Button viewMyListings = (Button)rootView.findViewById(ViewIds.viewMyListingsButton);
        // For example, opening the current agent with My Listings enabled hides branding and shows
        // this button instead; if the branding button is absent from the layout, this button never
        // shows.
        if (viewMyListings != null && addEmptyRow == false && agent.isMyListingsEnabled()) {
            viewMyListings.setVisibility(View.VISIBLE);
            viewMyListings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Create & send event
                    FilterCriteria fc = SearchCriteriaFactory.createAgentCriteria(agent);
                    // Posts criteria built from the agent; the dialog stays open.
                    AnnotationEvent myListingsEvent = new AnnotationEvent(fc);
                    EventBusHelper.postEvent(myListingsEvent);
                }
            });
        }

        InlineMessageView messageFooter = (InlineMessageView) rootView.findViewById(ViewIds.messageFooter);
        if (messageFooter != null) {
            // Hide directory hint if inline message view is hidden
            final View hintText = rootView.findViewById(ViewIds.directoryHintText);
            // Once the footer reports whether the recipient can be messaged, the directory hint
            // follows that answer; until then, the code below copies the footer's current
            // visibility onto the hint.
            messageFooter.lookupRecipient(agent.getHsAgentId(), agent.getMlsAgentId(), new InlineMessageView.ChatStatusListener() {
                @Override
                public void onMessageSent(boolean success) {
                    // Unused
                }

                @Override
                public void onRecipientChecked(boolean canSend) {
                    hintText.setVisibility(canSend ? View.VISIBLE : View.GONE);
                }
            });
            // The send hint uses only the agent's first name.
            messageFooter.setSendToHint(agent.getFirstName());
            messageFooter.setAnalyticsParams("chat","send from agent roster", AgentUtils.getAgentDisplayName(agent));

            // Hide if not visible
            if (hintText != null) {
                hintText.setVisibility(messageFooter.getVisibility());
            }
        }


        // i is the extra's position in the list, not a count of shown rows. Skipped entries
        // therefore leave their numbered views untouched: with extras Location and Email, Email
        // fills row 1 and row 0 stays as inflated.
        for (int i = 0; i < agent.getExtras().size(); ++i) {
            final RosterAgentExtra extra = agent.getExtras().get(i);

            // Skip location and office
            if (extra.getLabel().equals("Location") || extra.getLabel().equals("Office")) {
                // These two are not given rows here; the fixed location and office fields above
                // show values from their own getters.
                continue;
            }

            // Make the field clickable
            View containerView = rootView.findViewById(getResourceId("agent_field_container_" + i));
            // A row becomes clickable unless it is a phone action and PhoneUtils.hasPhone() is
            // false; its label and value are still shown in that case.
            if (containerView != null && !(extra.getActionType() == RosterAgentExtra.Action.PHONE && PhoneUtils.hasPhone() == false)) {
                containerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleExtraAction(extra);
                    }
                });
            }

            TextView key = (TextView) rootView.findViewById(getResourceId("agent_key_" + i));
            if (key != null) {
                // Each key and value is made visible explicitly, so numbered rows with no matching
                // extra keep their inflated visibility.
                key.setText(extra.getLabel());
                key.setVisibility(View.VISIBLE);
            }

            // Display value, underlined if it is a link
            TextView value = (TextView) rootView.findViewById(getResourceId("agent_value_" + i));
            if (value != null) {
                value.setText(extra.getValue());
                value.setVisibility(View.VISIBLE);
                // A linkable value is set again as a span underlined across its full length and
                // drawn in the link color.
                if (extra.isLinkable()) {
                    SpannableString content = new SpannableString(extra.getValue());
                    content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                    value.setText(content);
                    value.setTextColor(ContextCompat.getColor(value.getContext(), ColorRes.linkText));
                }
            }

            // If action handled show icon widget
            if (extra.getActionType() == RosterAgentExtra.Action.PHONE || extra.getActionType
                    () == RosterAgentExtra.Action.EMAIL) {
                // Icons are shown only for phone and email, so the inner switch's default branch
                // is never reached.
                ImageView icon = (ImageView) rootView.findViewById(getResourceId("agent_icon_" + i));
                if (icon != null) {
                    icon.setVisibility(View.VISIBLE);
                    switch (extra.getActionType()) {
                        case EMAIL:
                            icon.setImageResource(DrawableIds2.ic_email);
                            break;
                        case PHONE:
                            icon.setImageResource(DrawableIds2.ic_phone);
                            break;
                        default:
                            break;
                    }
                }
            }

            // Show divider
            View divider = rootView.findViewById(getResourceId("agent_divider_" + i));
            // A divider is shown for every row that is not skipped, including the last one.
            if (divider != null) {
                divider.setVisibility(View.VISIBLE);
            }
        }

        return rootView;
    }

    @Override
    public String getScreenName() {
        return TAG;
    }

}
