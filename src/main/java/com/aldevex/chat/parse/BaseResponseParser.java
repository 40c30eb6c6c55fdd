/*
 * Gives the chat response parsers one shared step: readJsonObject drains the response stream into
 * memory, decodes it and turns it into a JSONObject, which each subclass then reads in its own
 * parse method.
 */
package com.aldevex.chat.parse;

import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.StringIds;
import com.aldevex.http.HttpUtil;
import com.aldevex.http.ResponseParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;
import timber.log.Timber;

public abstract class BaseResponseParser<Output> implements ResponseParser<Output> {
	
	//reads the whole stream and parses it, returns null when the stream is empty
	public static JSONObject readJsonObject(InputStream input) throws IOException{
		JSONObject container = null;
		
		input = HttpUtil.bufferStream(input);
		
		byte[] buffer = new byte[4*1024];
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int read;
		// The loop ends at the first read that returns 0 or -1, and each chunk of up to 4096 bytes
		// is appended in order.
		while ((read = input.read(buffer)) > 0) {
			bytes.write(buffer, 0, read);
		}
		
		if (bytes.size() > 0) {
		
			// The body is decoded as UTF-8 and trimmed, so a body of only whitespace is treated as
			// empty and raises the error below.
			String json = new String(bytes.toByteArray(), "UTF-8").trim();
			
			Timber.d("Response: " + json);
			
			if (TextUtils.isEmpty(json)) {
				throw new IOException(BaseApplication.getAppResources().getString(StringIds.error_empty_response));
			}
			
			//parse JSON
			try {
				container = new JSONObject(json);
			} catch (JSONException e) {
				// The JSONException detail is not carried over; callers get an IOException with
				// the localized message.
				throw new IOException(BaseApplication.getAppResources().getString(StringIds.error_invalid_json));
			}
			
		}
		
		return container;
	}
	
}
