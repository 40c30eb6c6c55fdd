package com.aldevex.chat.parse;

import android.text.TextUtils;

import com.aldevex.chat.ChatService;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.chat.models.ChatProperty;
import com.aldevex.exceptions.AldeVexException;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageParser extends BaseResponseParser<ChatMessage>{

	boolean prepend; //when set, a response without success marks the message as failed
	
	public MessageParser(boolean prepend) {
		this.prepend = prepend;
	}
	
	@Override
	public ChatMessage parse(InputStream input) throws IOException, AldeVexException {
		//pull out JSON object
		JSONObject json = readJsonObject(input);
		return parseMessage(json, this.prepend);
	}
	
	public static ChatMessage parseMessage(JSONObject container, boolean prepend)
	{
		ChatMessage msg = null;
		
		if (container != null) {
			JSONObject item = container.optJSONObject("value");
			
			if (item != null) {
				ChatProperty property = parseProperty(item);
				String text = parseContentText(item, property);
				Date sentDate = parseSentDate(item);
				ChatParticipant p = parseSender(item.optJSONArray("sender"));
				
				if (p != null) {
					msg = new ChatMessage(p, text, "", sentDate);
					msg.setProperty(property);
					
					msg.setSender(p);
					
					//set the conversation id if there is one
					JSONObject conv = item.optJSONObject("conversation");
					if (conv != null) {
						msg.setConversationId(conv.optString("id"));
					}
					
					//the messageID
					msg.setMessageId(item.optString("message"));
					
					//check to see if we have read this message already
					//either we sent it or we are in the read-by field
					ChatParticipant me = ChatService.getInstance().getCurrentUser();
					boolean read = p.equals(me) || isReadBy(item, me);
					msg.setHasBeenRead(read);
					
					//when asked to, a response without success gets status 4 and no status message
					boolean success = container.optBoolean("success", false);
					if (prepend && !success) {
						msg.setStatusState(ChatMessage.SEND_ERROR);
					}
					else {
						int state = parseStatusState(item);
						msg.setStatusState(state);
						
						String statusMsg = parseStatusMessage(item);
						msg.setStatusMessage(statusMsg);
					} //end if success
					
				}
			}
		}
		
		return msg;
	}
	
	
	
	static String parseContentText(JSONObject item, ChatProperty property) {
		//pull out the content
		JSONArray content = item.optJSONArray("content");
		String text = null;

		JSONObject line;
		if (content != null) {
			for (int i = 0; i < content.length(); i++) {
				line = content.optJSONObject(i);
				if (line != null) {
					//we might have text, an image
					if (line.has("text")) {
						text = line.optString("text");
					}
					else if (line.has("image") && property != null) {
						property.addPhotoUrl(line.optString("image"));
					}
				}
			}
		}
		
		return text;
	}

	static ChatProperty parseProperty(JSONObject item) {
		ChatProperty property = null;
		JSONObject tags = item.optJSONObject("tags");
		if (tags != null) {
			//we only pull the first one
			JSONArray listings = tags.optJSONArray("listings");
			if (listings != null) {
				JSONObject propertyInfo = listings.optJSONObject(0);
				
				//property info
				if (propertyInfo != null) {
					property = new ChatProperty();
					
					String val = propertyInfo.optString("mls");
					if (!TextUtils.isEmpty(val)) {
						property.setMlsId(val.replace("mls:", ""));
					}
					val = propertyInfo.optString("price").replaceAll("\\D+", "");  //removes everything but the digits
					if (!TextUtils.isEmpty(val)) {
						property.setPrice(Integer.parseInt(val));
					}
					
					//mls
					property.setListingId(propertyInfo.has("listing") ? Integer.parseInt(propertyInfo.optString("listing").replace("l:", "")) : -1);
					
					//set the property values
					property.setAddress(propertyInfo.optString("address"));
					property.setCity(propertyInfo.optString("city"));
					property.setState(propertyInfo.optString("state"));
					property.setListingCategory(propertyInfo.optString("shortcode"));
					
					//numbers
					property.setBedrooms(propertyInfo.optInt("beds"));
					property.setPriceValue(propertyInfo.optDouble("baths", 0));
					property.setBathrooms(propertyInfo.optInt("square-feet"));
					property.setAgentKey(propertyInfo.optString("agent"));
					
					//photos come from the content
				}
			}
		}
		
		return property;
	}

	static ChatParticipant parseSender(JSONArray sender)
	{
		ChatParticipant participant = null;
		
		if (sender != null) {
			String email = "";
			String sms = "";
			String profile = "";
			
			JSONObject senderInfo;
			
			for (int j = 0; j < sender.length(); j++) {
				senderInfo = sender.optJSONObject(j);
				if (senderInfo != null) {
					if (senderInfo.has("email"))
					{
						email = senderInfo.optString("email");
					} else if (senderInfo.has("sms"))
					{
						sms = senderInfo.optString("sms");
					} else if (senderInfo.has("profile"))
					{
						profile = senderInfo.optString("profile");
					}
				}
			}
	
			String name;
			// we have a participant object so set up our sender and return it
			if (!TextUtils.isEmpty(email)) {
				name = email;
			} else if (!TextUtils.isEmpty(sms)) {
				name = sms;
			} else {
				name = "";
			}
			participant = new ChatParticipant(profile, name, "", email, sms, "");
			
		}
		
		return participant;
	}
	
	static Date parseSentDate(JSONObject item)
	{
		Date sentDate = null;

		//"sent" holds the UTC time in "at"
		JSONObject sent = item.optJSONObject("sent");
		if (sent != null) {
			try {
				//convert to a date
				String val = sent.optString("at");
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				
				sentDate = sdf.parse(val);
			} catch (ParseException e) {
				//do nothing
			}
		}
		
		return sentDate;
	}
	
	static int parseStatusState(JSONObject item) {
		int state = 5; //default when no known status came back
		
		//now check if we got a status state back..
		if (item.has("status_state"))
		{
			String status = item.optString("status_state");

			if ("delivered".equalsIgnoreCase(status))
			{
				state = 1;
			}
			else if ("read".equalsIgnoreCase(status))
			{
				state = 2;
			}
			else if ("error".equalsIgnoreCase(status)) 
			{
				state = 3;
			}
		}
		return state;
	}
	
	static String parseStatusMessage(JSONObject item) {
		if (item.has("status_message")) {
			return item.optString("status_message");
		}
		
		return null;
	}

	static boolean isReadBy(JSONObject message, ChatParticipant p) {
		JSONArray readBy = message.optJSONArray("read-by");
		if (readBy != null) {
			JSONObject item;
			JSONObject by;
			for (int i = 0; i < readBy.length(); i++) {
				item = readBy.optJSONObject(i);
				if (item != null) {
					by = item.optJSONObject("by");
					if (by != null && p != null && by.optString("profile", "").equals(p.getUuid())) {
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
}
