/*
 * Shows a chat participant's name, avatar and phone numbers in a dialog and lets the user pick one
 * number. The participant and conversation arrive as parcelables in the arguments set by
 * newInstance. createContentView builds a row list with the formatted phone first, followed by
 * each labelled number that differs from it, and binds the list through a SimpleAdapter. Tapping a
 * row sets that number on the participant, posts a PhoneSelected ChatContactEvent on the event bus
 * and records an analytics event.
 */
package com.aldevex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.aldevex.LayoutIds;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.chat.events.ChatContactEvent;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.events.EventBusHelper;
import com.aldevex.widgets.WebImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class ChatContactDetailsFragment extends BaseDialogFragment {

	public static final String TAG = ChatContactDetailsFragment.class.getSimpleName();

	/**
	 * Both objects go into the arguments so that they are restored if the fragment is recreated.
	 */
	public static ChatContactDetailsFragment newInstance(ChatParticipant participant, ChatConversation conversation) {

		ChatContactDetailsFragment frag = new ChatContactDetailsFragment();

		Bundle args = new Bundle();
		args.putParcelable("contact", participant);
		args.putParcelable("conversation", conversation);
		frag.setArguments(args);

		return frag;
	}

	@Override
	public int getTitleResId() {
		return 0;
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false, so the layout is returned unattached.
		View v = inflater.inflate(LayoutIds.dialogChatContactDetails, container, false);
		if(v != null) {
			Bundle args = getArguments();
			if(args != null) {
				final ChatParticipant participant = (ChatParticipant) args.getParcelable("contact");
				if(participant != null) {
					TextView tvTitle = (TextView) v.findViewById(ViewIds.contactNameText);
					if(tvTitle != null) {
						tvTitle.setText(participant.getFullName());
					}

					WebImage wi = (WebImage) v.findViewById(ViewIds.contactAvatarImage);
					if(wi != null) {
						// A null avatar URL is replaced with an empty string before the download
						// call.
						String imageUrl = participant.getAvatarUrl() != null ? participant.getAvatarUrl() : "";
						wi.downloadImage(imageUrl);
					}

					ListView lv = (ListView) v.findViewById(ViewIds.contactPhoneList);
					if(lv != null) {
						List<Map<String, String>> rows = new ArrayList<Map<String, String>>();

						// When present, the formatted number becomes the first row, under a label
						// from the string resources.
						String formattedPhone = participant.getFormattedPhone();
						if(formattedPhone != null) {
							Map<String, String> row = new HashMap<String, String>(2);
							row.put("label", getString(StringIds.contactPhoneLabel));
							row.put("phone", formattedPhone);
							rows.add(row);
						}

						Map<String, String> labels = participant.getPhoneLabels();
						Iterator<Entry<String, String>> iter = labels.entrySet().iterator();
						while(iter.hasNext()) {
							Entry<String, String> item = iter.next();

							// Skips a labelled number equal to the formatted one so it isn't
							// listed twice. The match is exact string equality, so two differently
							// written forms of the same number both appear.
							if((formattedPhone != null) && item.getValue().equals(formattedPhone)) {
								continue;
							}

							// The "label" and "phone" keys map to text1 and text2 through the
							// adapter below.
							Map<String, String> row = new HashMap<String, String>(2);
							row.put("label", item.getKey());
							row.put("phone", item.getValue());
							rows.add(row);
						}

						// The adapter needs a Context; without an attached activity the list gets
						// no rows and no click handling.
						if(getActivity() != null) {
							ListAdapter adapter = new SimpleAdapter(getActivity(), rows, LayoutIds.listItemContactPhone, new String[]{"label", "phone"}, new int[]{android.R.id.text1, android.R.id.text2});
							lv.setAdapter(adapter);

							lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
									// The conversation is read from the arguments at click time
									// rather than captured in advance.
									ChatConversation conversation = (ChatConversation) getArguments().getParcelable("conversation");
									@SuppressWarnings("unchecked")
									Map<String, String> row = (Map<String, String>) parent.getItemAtPosition(position);

									// Changes the participant taken from the arguments, so the
									// posted event carries the chosen number.
									participant.setPhone(row.get("phone"));

									EventBusHelper.postEvent(new ChatContactEvent(participant, conversation, ChatContactEvent.EventType.PhoneSelected, null));
									HsAnalytics.trackEvent("chat", "select contact", "from contact list");
								}
							});
						}
					}
				}
			}
		}

		return v;
	}

	@Override
	public String getScreenName() {
		return TAG;
	}
}
