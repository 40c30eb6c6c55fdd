/*
 * Turns a conversation list response into an ApiTypeResultList of ChatConversation. parse reads
 * the body through readJsonObject, walks the "results" array and builds one conversation per entry
 * whose "value" has "members". Participants come from parseParticipants, which uses parseName for
 * names. The newest message comes from MessageParser.parseMessage. Any JSONException is rethrown
 * as IOException, so one malformed entry aborts the whole list.
 */
package com.aldevex.chat.parse;

import android.text.TextUtils;
import android.util.Pair;

import com.aldevex.BaseApplication;
import com.aldevex.chat.ContactLookup;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.models.ApiTypeResultList;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationListParser extends BaseResponseParser<ApiTypeResultList<ChatConversation>>{

	@Override
	public ApiTypeResultList<ChatConversation> parse(InputStream input) throws IOException, AldeVexException {
		
		List<ChatConversation> results = new ArrayList<ChatConversation>(); //collection to return
		
		try {
			//pull out JSON object
			JSONObject container = readJsonObject(input);
			
			// When "results" is missing or is not an array, this is null and an empty list is
			// returned.
			JSONArray items = container.optJSONArray("results");
			
			JSONObject item; //contains the participants info and the value
			JSONObject value; //container to iterate through the conversation list
			
			ChatConversation conversation;
			
			//now parse out
			if (items != null) {
				for (int i = 0; i < items.length(); i++) {
					conversation = new ChatConversation(); 
					
					item = items.getJSONObject(i);
					// getJSONObject throws when "value" is absent, which ends the whole parse
					// rather than skipping that entry.
					value = item.getJSONObject("value");
					// Entries without "members" are skipped and do not appear in the result.
					if (value.has("members")) {
						//parse each participant out of the members collection
						for (ChatParticipant p : parseParticipants(value.getJSONArray("members"))) {
							conversation.addParticipant(p);
						}
						
						conversation.setChatToUrl(value.optString("url"));
						conversation.setIsPreferred(value.optBoolean("preferred", false));
						JSONArray messages = value.optJSONArray("messages");
						if (messages != null && messages.length() > 0) {
							// Only the first element of "messages" is parsed and marked as read.
							// Passing false means its status comes from the message's own status
							// fields.
							ChatMessage lastMessage = MessageParser.parseMessage(messages.getJSONObject(0), false);
							lastMessage.setHasBeenRead(true);
							conversation.addMessage(lastMessage);
						}
						
						// Both "conversation" and its "hash" are required, and a missing one
						// throws. "id" only uses optString, so it does not throw.
						JSONObject c = value.getJSONObject("conversation");
						conversation.setHash(c.getString("hash"));
						conversation.setId(c.optString("id"));
						
						conversation.setTotalMessages(value.optInt("total"));
						// A missing unread count becomes 0.
						conversation.setUnreadMessageCount(value.optInt("unread", 0));
						
						results.add(conversation);
					}
				}
			}
		}
		catch (JSONException je) {
			throw new IOException("There was an error parsing the JSON: " + je.getMessage());
		}
		
		//return the list
		return new ApiTypeResultList<ChatConversation>(results);
	}

	/**
	 * Picks each member's identifier in rising priority: email, then sms, then profile. For
	 * example, a member with email ["a@x"] and sms ["555"] but no profile is identified by "555"
	 * and still keeps both addresses. A null array gives an empty list.
	 */
	public static List<ChatParticipant> parseParticipants(JSONArray members) throws JSONException {
		
		List<ChatParticipant> participants = new ArrayList<ChatParticipant>();
		
		if (members != null)
		{
			JSONObject participant;
			String profile;
			String email = "";
			String sms = "";
			
			
			for (int i = 0; i < members.length(); i++) {
				participant= members.getJSONObject(i);
				
				//pull the email and sms addresses
				if (participant.has("email")) {
					// Only the first address in the member's email array is kept.
					email = participant.optJSONArray("email").optString(0);
				}
				else {
					email = "";
				}
				
				//without a profile the sms or email address is the identifier
				profile = email;
				
				if (participant.has("sms")) {
					sms = participant.optJSONArray("sms").optString(0);
					profile = sms;
				}
				else {
					sms = "";
				}
				
				//if there's a profile, use the profile as the identifier
				if (participant.has("profile")) {
					profile = participant.optString("profile");
				}
				
				//given name and surname
				Pair<String, String> nameParts = parseName(participant);
				String firstName = nameParts.first;
				String lastName = nameParts.second;
				
				String photo = participant.optString("avatar", "");
				
				// A member with no email, sms or profile has an empty identifier and is left out.
				if (!TextUtils.isEmpty(profile)) {
					ChatParticipant newP = new ChatParticipant(profile, firstName, lastName, email, sms, photo);
					
					//without a full name look up the contact
					if (!newP.hasFullName()) {
					    // A participant without a full name is looked up through ContactLookup
					    // with the application context before it is added.
					    ContactLookup.enrichParticipant(BaseApplication.getApp(), newP);
					}
					    
					participants.add(newP);
				}
			}
		} //end if members != null
		
		return participants;
	}


	/**
	 * Reads "givenname" and "surname" from the nested "name" object. Missing parts, or a missing
	 * "name", become empty strings.
	 */
	private static Pair<String, String> parseName(JSONObject member) {
		JSONObject names = member.optJSONObject("name");
		
		String firstName = "";
		String lastName  = "";
		
		if (names != null) {
			firstName = names.optString("givenname", "");
			lastName = names.optString("surname", "");
		}
		
		return new Pair<String, String>(firstName, lastName);
	}
	
	
	
}
