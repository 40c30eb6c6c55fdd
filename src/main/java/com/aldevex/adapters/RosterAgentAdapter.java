/*
 * Binds RosterAgent entries into directory rows: name, photo with an initials badge, optional
 * license, location and office lines, a letter header, and up to ten label/value extras. Taps lead
 * to side effects rather than adapter state: selecting a row or the my-listings button posts to
 * the event bus, the brand button saves the agent's branding and rebinds the row, and a tapped
 * extra is routed through handleExtraClick by its action type. The agent list is the only state,
 * replaced by setAgents and emptied by clearAgents.
 */
package com.aldevex.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.ColorRes;
import com.aldevex.LayoutIds2;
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
import com.aldevex.util.ViewUtils2;
import com.aldevex.widgets.TextBadgeDrawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RosterAgentAdapter extends RecyclerView.Adapter<RosterAgentViewHolder> {

	protected LayoutInflater inflater;
	/**
	 * Starts as an empty list; setAgents stores the caller's list itself, and getAgents hands out
	 * that same list.
	 */
	protected List<RosterAgent> agents;

	public RosterAgentAdapter(Context context) {
		init(context);
	}

	private void init(Context context) {

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		agents = new ArrayList<>();
	}

	@Override
	public void onBindViewHolder(final RosterAgentViewHolder holder, int position) {

		final RosterAgent agent = agents.get(position);

		if (agent != null) {

			holder.nameView.setText(agent.getName());
			// The initials badge is shown both while the photo loads and if loading fails.
			TextBadgeDrawable drawable = new TextBadgeDrawable(agent.getInitials());
			holder.photoView.setLoadingDrawable(drawable);
			holder.photoView.setErrorDrawable(drawable);
			holder.photoView.downloadImage(agent.getPhotoUrl());

			// Each optional text line is hidden when its value is empty, so no blank line remains.
			if (holder.licenseView != null) {
				if (TextUtils.isEmpty(agent.getLicenseNumber())) {
					holder.licenseView.setVisibility(View.GONE);
				}
				else {
					holder.licenseView.setText(agent.getLicenseNumber());
					holder.licenseView.setVisibility(View.VISIBLE);
				}
			}

			if (holder.locationView != null) {
				if (TextUtils.isEmpty(agent.getLocation())) {
					holder.locationView.setVisibility(View.GONE);
				}
				else {
					holder.locationView.setText(agent.getLocation());
					holder.locationView.setVisibility(View.VISIBLE);
				}
			}

			if (holder.officeView != null) {
				if (TextUtils.isEmpty(agent.getOfficeName())) {
					holder.officeView.setVisibility(View.GONE);
				}
				else {
					holder.officeView.setText(agent.getOfficeName());
					holder.officeView.setVisibility(View.VISIBLE);
				}
			}

			if (holder.myListingsView != null) {

				holder.myListingsView.setVisibility(agent.isMyListingsEnabled() ? View.VISIBLE : View.GONE);
				holder.myListingsView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						postAnnotation(agent);
					}
				});
			}

			if (holder.brandButton != null) {

				// Branding is offered only to users not in the agent role, for agents other than
				// the current one, and only where the agent allows it; after saving, the row is
				// rebound so the button's visibility is recomputed.
				boolean visible = !AgentUtils.isAgentRole() && !AgentUtils.isCurrentAgent(agent) &&
						agent.isBrandingAllowed();

				holder.brandButton.setVisibility(visible ? View.VISIBLE : View.GONE);
				holder.brandButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						setBrandedAgent(agent);
						notifyItemChanged(holder.getAdapterPosition());
					}
				});
			}

			// A letter header starts each run of last names sharing a first letter, compared
			// case-insensitively, e.g. "adams" after "Abbott" shows no header, while the first row
			// or a row after an agent without a last name shows one.
			if (holder.letterView != null) {

				if (!TextUtils.isEmpty(agent.getLastName())) {

					boolean isFirstLetter = true;

					if (position > 0) {

						RosterAgent previous = agents.get(position - 1);

						if (previous != null && !TextUtils.isEmpty(previous.getLastName())) {

							String lastFirstCharacter = agent.getLastName().substring(0, 1);
							String previousLastFirstCharacter = previous.getLastName().substring(0, 1);

							isFirstLetter = !lastFirstCharacter.equalsIgnoreCase(previousLastFirstCharacter);
						}
					}

					if (isFirstLetter) {
						holder.letterView.setText(agent.getLastName().substring(0, 1));
						holder.letterView.setVisibility(View.VISIBLE);
					}
					else {
						holder.letterView.setVisibility(View.GONE);
					}
				}
				else {
					holder.letterView.setVisibility(View.GONE);
				}
			}

			// The row click is set only when the layout has a letter view, which also serves as
			// the view used to hide the keyboard.
			if (holder.letterView != null) {
				holder.itemView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						ViewUtils2.hideKeyboard(holder.letterView);
						selectAgent(agent);
					}
				});
			}

			// Fills all ten extra slots; slots past the agent's extras get empty text, which the
			// next loop uses to hide them.
			for (int x = 0; x < 10; x++) {

				RosterAgentExtra extra = null;

				if (x < agent.getExtras().size()) {

					extra = agent.getExtras().get(x);
				}

				TextView labelView = holder.getLabelView(x);

				if (labelView != null) {

					if (extra != null) {
						labelView.setText(String.format("%s:", extra.getLabel()));
					}
					else {
						labelView.setText("");
					}
				}

				TextView valueView = holder.getValueView(x);

				if (valueView != null) {

					if (extra != null) {

						valueView.setText(extra.getValue());
						// The extra is stored as the view's tag so handleExtraClick can read it
						// back from the tapped view.
						valueView.setTag(extra);

						// Phone extras become clickable only when PhoneUtils.hasPhone() is true;
						// every other action type gets a click listener.
						if (extra.getActionType() != RosterAgentExtra.Action.PHONE || PhoneUtils.hasPhone()) {

							valueView.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View view) {

									handleExtraClick(agent, (TextView) view);
								}
							});
						}

						// Linkable values are underlined across their full length and drawn in the
						// link colour, others in the default text colour.
						if (extra.isLinkable()) {

							SpannableString text = new SpannableString(extra.getValue());
							text.setSpan(new UnderlineSpan(), 0, text.length(), 0);
							valueView.setText(text);
							valueView.setTextColor(ContextCompat.getColor(valueView.getContext(),ColorRes.linkTextColor));
						}
						else {
							valueView.setTextColor(ContextCompat.getColor(valueView.getContext(),ColorRes.defaultTextColor));
						}
					}
					else {
						valueView.setText("");
					}
				}
			}

			// A slot's parent row is hidden when every TextView in it has empty text, e.g. a slot
			// beyond the agent's last extra whose label and value were both cleared above.
			for (int x = 0; x < 10; x++) {

				View labelView = holder.getLabelView(x);

				if (labelView != null) {

					ViewGroup parent = (ViewGroup) labelView.getParent();
					boolean isHidden = true;

					for (int y = 0; y < parent.getChildCount(); y++) {

						View child = parent.getChildAt(y);

						if (child instanceof TextView) {

							TextView childTextView = (TextView) child;
							if (childTextView.getText().length() > 0) {
								isHidden = false;
								break;
							}
						}
					}

					if (isHidden) {
						parent.setVisibility(View.GONE);
					}
					else {
						parent.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	@Override
	public RosterAgentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		View view = inflater.inflate(LayoutIds2.rosterAgentItem, parent, false);
		return new RosterAgentViewHolder(view);
	}

	/**
	 * A null list keeps the current agents, but the list is still redrawn.
	 */
	public void setAgents(List<RosterAgent> agents) {

		if (agents != null) {
			this.agents = agents;
		}

		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return agents.size();
	}

	public void clearAgents() {
		agents.clear();
		notifyDataSetChanged();
	}

	public List<RosterAgent> getAgents() {
		return agents;
	}

	/**
	 * Starts an agent details task, saves the agent as the branding agent, then logs the event; a
	 * null agent does nothing.
	 */
	void setBrandedAgent(RosterAgent agent) {

		if (agent != null) {

			AgentDetailsTask.start(agent.getAgentId(), true);
			AgentUtils.saveAgentBranding(agent, true);
			HsAnalytics.trackEvent("agent branding", "set branded agent from directory", AgentUtils.getAgentDisplayName
					(agent), "AgentBrandingViaDirectory");
		}
	}

	void handleExtraClick(RosterAgent agent, TextView view) {

		// Views without an extra in their tag are ignored.
		if (view.getTag() == null) {

			return;
		}

		RosterAgentExtra extra = (RosterAgentExtra) view.getTag();

		switch (extra.getActionType()) {

			case EMAIL:

				EmailValidator.sendEmail(view.getContext(), extra.getActionTarget());

				HsAnalytics.trackEvent("agent roster", "email agent", AgentUtils.getAgentDisplayName(agent),
						"EmailAgentViaDirectory");
				break;

			// Both web schemes open the target in WebActivity, passed under the com.aldevex.URL
			// extra.
			case HTTP:
			case HTTPS:

				Intent intent = new Intent(view.getContext(), WebActivity.class);
				intent.putExtra("com.aldevex.URL", extra.getActionTarget());
				view.getContext().startActivity(intent);
				break;

			// Phone targets open a contact dialog, and the agent id and name go along as analytics
			// parameters for whichever of dial or SMS is picked.
			case PHONE:

				final Map<String, String> params = new HashMap<>();
				params.put("Agent Id", agent.getAgentId());
				params.put("Agent Name", agent.getName());

				PhoneUtils.showContactDialog(view.getContext(), extra.getActionTarget(), new PhoneUtils.PhoneActionListener() {

					@Override
					public void onDial(String phoneNumber) {

						HsAnalytics.trackEvent("agent roster", "call agent", AgentUtils.getAgentDisplayName(agent),
								"CallAgentViaDirectory", params);
					}

					@Override
					public void onSms(String phoneNumber) {

						HsAnalytics.trackEvent("agent roster", "text agent", AgentUtils.getAgentDisplayName(agent),
								"TextAgentViaDirectory", params);
					}
				});
				break;
		}
	}

	/**
	 * Posts an AnnotationEvent carrying search criteria built from the agent.
	 */
	void postAnnotation(RosterAgent agent) {
		EventBusHelper.postEvent(new AnnotationEvent(SearchCriteriaFactory.createAgentCriteria(agent)));
	}

	/**
	 * The agent object itself is the event posted on the bus.
	 */
	void selectAgent(RosterAgent agent) {

		EventBusHelper.postEvent(agent);
		HsAnalytics.trackEvent("agent roster", "select agent", AgentUtils.getAgentDisplayName(agent));
	}
}
