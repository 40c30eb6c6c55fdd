/*
 * Posts a list of integer ids to a brand-configured geocode detail endpoint and turns the JSON
 * "results" array into HomeAnnotation objects. The constructor fixes the method and URL, and
 * buildParams encodes the ids and brand options as form parameters. parseResponse builds the list,
 * and the handle methods forward the result, an error or a cancelled partial list to the listener.
 * One config flag decides whether the serial is sent in the URL or as a "current" parameter.
 */
package com.aldevex.http;

import com.aldevex.config.BrandConfig;
import com.aldevex.search.HomeAnnotation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GeocodeDetailService extends JsonWebService<List<Integer>, List<HomeAnnotation>> {
	protected int serial;
	/**
	 * When null, every outcome passed to the handle methods is dropped without notice.
	 */
	private GeocodeListener listener;
	
	public GeocodeDetailService(int serial) {
		this.serial = serial;
		BrandConfig config = BrandConfig.getInstance();
		setMethod(BaseWebService.HttpMethod.POST);
		String url = config.getString("mraGeocodeDetailUrlBase");
		if (config.getBoolean("mraGeocodesDetailAppendSerial")) {
			// The serial is appended with no separator, so base ".../detail/" and serial 7 give
			// ".../detail/7".
			url += this.serial;
		}
		setUrl(url);
	}
	
	@Override
	protected String buildParams(List<Integer> data) {
		StringBuilder params = new StringBuilder(200);
		BrandConfig config = BrandConfig.getInstance();
		appendParam(params, "app", "android");
		if (config.getBoolean("mraUseMarketIdQualifier")) {
			appendParam(params, "market", String.valueOf(config.getInt("mraMarketNumber")));
		}
		// This is the same flag the constructor checks, so the serial goes in exactly one of the
		// two places.
		if (!config.getBoolean("mraGeocodesDetailAppendSerial")) {
			appendParam(params, "current", String.valueOf(this.serial));
		}
		int dbVersion = config.getInt("mraDatabaseVersion");
		if (dbVersion > 0) {
			appendParam(params, "dbv", Integer.toString(dbVersion));
		}
		StringBuilder ids = new StringBuilder();
		for (Integer id : data) {
			ids.append(id).append(",");
		}
		// Strips the trailing comma, so ids 3 and 8 give "3,8". data must hold at least one id,
		// because with none the builder is empty and deleteCharAt(-1) throws
		// StringIndexOutOfBoundsException.
		ids.deleteCharAt(ids.length()-1);
		appendParam(params, "ids", ids.toString());
		return params.toString();
	}
	
	@Override
	protected List<HomeAnnotation> parseResponse(JSONTokener json) throws Exception {
		JSONObject root = new JSONObject(json);
		JSONArray homesList = root.optJSONArray("results");
		// A response without "results" yields null rather than an empty list, so consumers must
		// tell the two apart.
		if (homesList == null) {
			return null;
		}
		String brandName = BrandConfig.getInstance().getBrandName();
		int total = homesList.length();
		List<HomeAnnotation> homes = new ArrayList<HomeAnnotation>(total);
		// Cancellation is checked before each element, so a cancelled task returns only the homes
		// built so far.
		for (int i = 0;!isTaskCancelled() && i < total;i++) {
			JSONObject homeObj = (JSONObject) homesList.get(i);
			HomeAnnotation ha = new HomeAnnotation(homeObj, brandName);
			homes.add(ha);
		}
		return homes;
	}

	@Override
	protected void handleCancelled(List<HomeAnnotation> value) {
		if (this.listener != null) {
			this.listener.onPartialResult(value);
		}
	}

	@Override
	protected void handleResult(List<HomeAnnotation> result) {
		if (this.listener != null) {
			this.listener.onSuccess(result);
		}
	}

	@Override
	protected void handleError(Exception e) {
		if (this.listener != null) {
			this.listener.onError(e);
		}
	}
	
	public interface GeocodeListener {
		public void onError(Exception e);
		public void onSuccess(List<HomeAnnotation> homes);
		public void onPartialResult(List<HomeAnnotation> homes);
	}
}
