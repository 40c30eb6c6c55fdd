/*
 * Null-tolerant getters for a Gson JsonObject: a null object or a missing key yields null, 0 or
 * 0.0 instead of throwing.
 */
package com.aldevex.listingdetails;

import com.google.gson.JsonObject;

public class JsonUtils {
	
	public static String getString(JsonObject json, String key) {
		if (json != null && json.has(key)) {
			// has() is also true for a key holding JSON null, so a conversion is still attempted
			// on that element.
			return json.get(key).getAsString();
		} else {
			return null;
		}
	}
	
	public static int getInt(JsonObject json, String key) {
		if (json != null && json.has(key)) {
			return json.get(key).getAsInt();
		} else {
			return 0;
		}
	}
	
	public static double getDouble(JsonObject json, String key) {
		if (json != null && json.has(key)) {
			return json.get(key).getAsDouble();
		} else {
			return 0d;
		}
	}
}
