/*
 * Wraps the response JSONObject in a ChatJsonWrapper without reading any fields. An empty body
 * gives a wrapper around null.
 */
package com.aldevex.chat.parse;

import com.aldevex.chat.models.ChatJsonWrapper;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.HttpUtil;

import java.io.IOException;
import java.io.InputStream;

public class JsonWrapperParser extends BaseResponseParser<ChatJsonWrapper>{

	@Override
	public ChatJsonWrapper parse(InputStream input) throws IOException, AldeVexException {
		
		input = HttpUtil.bufferStream(input);
		return new ChatJsonWrapper(readJsonObject(input));
	}
}
