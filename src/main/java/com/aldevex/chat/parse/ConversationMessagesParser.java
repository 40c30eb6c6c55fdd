/*
 * Fills an existing ChatConversation with the messages from one response and returns that same
 * instance, so the caller's object is updated in place. The prepend flag goes to addMessage for
 * every message. MessageParser is called with false, so each status comes from the message's own
 * fields.
 */
package com.aldevex.chat.parse;

import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.exceptions.AldeVexException;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationMessagesParser extends BaseResponseParser<ChatConversation>{

	boolean prepend;
	ChatConversation conversation;
	
	public ConversationMessagesParser(ChatConversation conversation, boolean prepend) {
		this.prepend = prepend;
		this.conversation = conversation;
	}
	
	@Override
	public ChatConversation parse(InputStream input) throws IOException, AldeVexException {
		
		try {
			//pull out JSON object
			JSONObject container = readJsonObject(input);
			
			// Unlike the list parser, a missing "value" here throws and surfaces as an
			// IOException.
			JSONObject value = container.getJSONObject("value");
			JSONArray messages = value.optJSONArray("messages");
			
			ChatMessage message;
			if (messages != null) {
				for (int i = 0; i < messages.length(); i++) {
					message = MessageParser.parseMessage(messages.getJSONObject(i), false);
					
					//take the conversation id from the first message that has one
					if (conversation.getId() == null && message.getConversationId() != null) {
						conversation.setId(message.getConversationId());
						conversation.setTotalMessages(messages.length());
						conversation.removeTemporaryParticipants();
					}
					
					conversation.addMessage(message, this.prepend);
				}
			}
			
			//check for the agent branding info
			JSONObject brandings = value.optJSONObject("agent-brandings");
			if (brandings != null) {
				// When "hs-agent-id" is missing, optString supplies an empty string.
				conversation.setBrandedAgentId(brandings.optString("hs-agent-id"));
			}
			
		}
		catch (JSONException je) {
			throw new IOException("There was an error parsing the JSON: " + je.getMessage());
		}
		
		return this.conversation;
	}

}
