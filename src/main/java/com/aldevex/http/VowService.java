/*
 * Submits an email and password as credentials, with an "app" parameter, to a brand-configured URL
 * and maps the reply into a ResponseStatus. The brand config is captured once when the service is
 * constructed.
 */
package com.aldevex.http;

import android.text.TextUtils;

import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.mappers.ResponseStatusMapper;
import com.aldevex.models.ResponseStatus;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class VowService extends BaseHttpService {
	private BrandConfig config;
	
	public VowService() {
		this.config = BrandConfig.getInstance();
	}
	
	public ResponseStatus submitVow(String email, String password) throws IOException, AldeVexException {
		String url = this.config.getString("mraVowRequestUrl");
		// When the brand defines no URL, no request is made and a default-constructed
		// ResponseStatus is returned.
		if (!TextUtils.isEmpty(url)) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("app", "android");
			// Credentials are set before the request call so that the call can use them.
			this.setCredentials(email, password);
			return this.getModelWithParams(url, params, new ResponseStatusMapper());
		} else {
			return new ResponseStatus();
		}
	}
}
