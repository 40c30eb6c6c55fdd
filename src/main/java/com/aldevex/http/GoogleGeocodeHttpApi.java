/*
 * Geocodes a free-text address once per administrative area, scores each returned result, and
 * returns only the results that tie for the best score. geocode drives the loop: each area's
 * response goes through parseResults, which calls scoreResult and then parseAddress for every
 * entry. The scored PriorityAddress objects are merged by coordinate across areas. The merged list
 * is then sorted best-first, trimmed by removeLowerPriority and converted to plain Address objects
 * by toAddresses.
 */
package com.aldevex.http;

import android.location.Address;

import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.search.CoordinateRegion;
import com.aldevex.util.FeatureFlags;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Geocodes addresses using the public geocode web API provided by Google.
 */
public class GoogleGeocodeHttpApi extends BaseHttpService {

	/**
	 * An Address that carries a ranking score. Equality and hash use only latitude and longitude,
	 * so the same point returned for two areas merges into one entry, and compareTo orders higher
	 * scores first.
	 */
	private static class PriorityAddress extends Address implements Comparable<PriorityAddress> {
		private String formattedAddress;
		private int score;

		public PriorityAddress(double latitude, double longitude,
				String formattedAddress) {
			super(Locale.getDefault());
			setLatitude(latitude);
			setLongitude(longitude);
			setFormattedAddress(formattedAddress);
		}

		@Override
		public boolean equals(Object obj) {
			if(this == obj) {
				return true;
			}
			if(obj == null || getClass() != obj.getClass()) {
				return false;
			}
			PriorityAddress that = (PriorityAddress) obj;
			return Double.compare(that.getLatitude(), getLatitude()) == 0 && Double.compare(that.getLongitude(), getLongitude()) == 0;
		}

		@Override
		public int hashCode() {
			long temp = Double.doubleToLongBits(getLatitude());
			int result = (int) (temp ^ (temp >>> 32));
			temp = Double.doubleToLongBits(getLongitude());
			result = 31 * result + (int) (temp ^ (temp >>> 32));
			return result;
		}

		public String getFormattedAddress() {
			return formattedAddress;
		}

		public int getScore() {
			return score;
		}

		public void setFormattedAddress(String formattedAddress) {
			this.formattedAddress = formattedAddress;
		}

		public void setScore(int score) {
			this.score = score;
		}

		@Override
		public int compareTo(PriorityAddress another) {
			// Sorts in descending order: a score of 2 against 1 gives -1, so Collections.sort puts
			// score-2 entries first.
			return score > another.getScore() ? -1 : score < another.getScore() ? 1 : 0;
		}

		/**
		 * The copy keeps the coordinates and puts the formatted address into the feature name; the
		 * score is dropped.
		 */
		public Address toAddress() {
			Address addr = new Address(this.getLocale());
			addr.setLatitude(this.getLatitude());
			addr.setLongitude(this.getLongitude());
			addr.setFeatureName(this.getFormattedAddress());
			return addr;
		}
	}
	public GoogleGeocodeHttpApi() {
		// Only obtains the shared brand configuration instance
		BrandConfig.getInstance();
	}

	@Override
	protected void addHeaders(HttpURLConnection connection) {
		// No extra headers are sent to this API
	}

	/**
	 * Expects the list already sorted best-first. The first entry sets score, and any later entry
	 * below it is removed, so scores [2, 2, 1] leave [2, 2]. Equal scores pass the >= test, so
	 * every tie for the top is kept.
	 */
	private void removeLowerPriority(List<PriorityAddress> addresses) {
		int score = 0;
		Iterator<PriorityAddress> iter = addresses.iterator();
		while(iter.hasNext()) {
			PriorityAddress addr = iter.next();
			if(addr.getScore() >= score) {
				score = addr.getScore();
			} else {
				iter.remove();
			}
		}
	}

	/**
	 * Geocodes the input string once for each of the given areas and returns
	 * the results that share the best score.
	 * @param strAddress The address/location string to geocode.
	 * @param boundingRect The region used to bias the results.
	 * @param regionAreas The administrative areas to restrict the results to.
	 *
	 * @return The best-scoring addresses (or an empty list if no results are found).
	 */
	public List<Address> geocode(String strAddress, CoordinateRegion boundingRect, List<String> regionAreas) {
		List<PriorityAddress> addressList = new ArrayList<>();

		// Bounds take the form "minLat,minLng|maxLat,maxLng", the two opposite corners of the
		// region.
		String bounds = boundingRect.getMinLatitude() + "," + boundingRect.getMinLongitude() + "|" +
				boundingRect.getMaxLatitude() + "," + boundingRect.getMaxLongitude();
		// With the Canada flag set, area "ON" gives components
		// "country:CA|administrative_area:ON"; otherwise it gives "administrative_area:ON".
		String region = FeatureFlags.isCanadaMarket() ? "country:CA|" : "";
		String areaStr = region + "administrative_area:%s";

		// One map serves every request; only the components entry changes per area, replacing the
		// previous area's value.
		Map<String, String> params = new HashMap<>();
		params.put("sensor", "true");
		params.put("address", strAddress);
		params.put("bounds", bounds);
		Iterator<String> iter = regionAreas.iterator();
		while(iter.hasNext()) {
			String area = iter.next();
			String components = String.format(areaStr, area);
			params.put("components", components);
			InputStream in;
			try {
				in = getStreamWithParams(BrandConfig.getInstance().getString("mraGoogleGeocodeUrl"), params);
				List<PriorityAddress> addresses = parseResults(in, regionAreas);
				if(addresses != null) {
					// Collect the addresses, preferring those with higher scores
					for(PriorityAddress addr : addresses) {
						// indexOf relies on PriorityAddress.equals, so a match means identical
						// coordinates; the kept entry takes the higher of the two scores.
						int index = addressList.indexOf(addr);
						if(index < 0) {
							addressList.add(addr);
						} else {
							PriorityAddress existing = addressList.get(index);
							existing.setScore(Math.max(addr.score, existing.score));
						}
					}
				}
			} catch (IOException | JSONException | AldeVexException e) {
				// A failure for one area is printed and skipped, and the remaining areas are still
				// queried.
				e.printStackTrace();
			}
		};
		Collections.sort(addressList);
		removeLowerPriority(addressList);
		return toAddresses(addressList);
	}

	/**
	 * Returns null when geometry or its location object is missing; getDouble throws if lat or lng
	 * is absent or not a number.
	 */
	protected PriorityAddress parseAddress(JSONObject result) throws JSONException {
		String formattedAddress = result.optString("formatted_address");
		JSONObject geometry = result.optJSONObject("geometry");
		if(geometry != null) {
			JSONObject jsonLocation = geometry.optJSONObject("location");
			if(jsonLocation != null) {
				double lat = jsonLocation.getDouble("lat");
				double lon = jsonLocation.getDouble("lng");
				return new PriorityAddress(lat, lon, formattedAddress);
			}
		}
		return null;
	}

	/**
	 * Parses the geocode response and returns the results that have a
	 * non-zero score, each with its score set.
	 *
	 * @param in
	 * @param areaList
	 * @return The scored addresses.
	 * @throws org.json.JSONException
	 */

	protected List<PriorityAddress> parseResults(InputStream in, List<String> areaList) throws JSONException {
		List<PriorityAddress> addresses = new ArrayList<>();
		String jsonString = HttpUtil.readStream(in);
		JSONObject json = new JSONObject(jsonString);
		JSONArray jsonAddresses = json.optJSONArray("results");
		if(jsonAddresses != null) {
			for(int i = 0; i < jsonAddresses.length(); i++) {
				JSONObject jsonAddress = jsonAddresses.getJSONObject(i);
				int score = scoreResult(jsonAddress, areaList);
				// A zero score means scoreResult rejected the entry, so it is neither parsed nor
				// returned.
				if(score != 0) {
					PriorityAddress addr = parseAddress(jsonAddress);
					addr.setScore(score);
					addresses.add(addr);
				}
			}
		}
		return addresses;
	}

	protected List<Address> toAddresses(List<PriorityAddress> addresses) {
		List<Address> list = new ArrayList<>();
		for(PriorityAddress addr : addresses) {
			list.add(addr.toAddress());
		}
		return list;
	}

	/**
	 * Returns 0 to reject a result, 2 for a street, premise, locality or postal code match, and 1
	 * otherwise.
	 */
	protected int scoreResult(JSONObject result, List<String> areas) throws JSONException {
		String formattedAddress = result.optString("formatted_address");
		if(formattedAddress != null) {
			// Splits on whitespace with an optional comma before it, so "Springfield, IL 62701"
			// becomes [Springfield, IL, 62701].
			List<String> parsedFormattedAddress = new ArrayList<>(Arrays.asList(formattedAddress.split(",?\\s+")));
			if(FeatureFlags.isSupportedAddress(parsedFormattedAddress)) {
				// Rejects the result when none of its tokens equals any requested area; a null
				// area list skips this test.
				if(areas != null && Collections.disjoint(parsedFormattedAddress, areas)) {
					return 0;
				}
			} else {
				return 0;
			}
		}
		// Score the result by the first decisive type
		JSONArray types = result.getJSONArray("types");
		// Only the first type in the list that matches one of these names decides the score; types
		// that match none are passed over.
		for(int j = 0; j < types.length(); j++) {
			String type = types.getString(j);
			if("administrative_area_level_1".equalsIgnoreCase(type)) {
				return 0;
			} else if("administrative_area_level_3".equalsIgnoreCase(type)) {
                return 0;
            } else if("street_address".equalsIgnoreCase(type) || "premise".equals(type)
					|| "subpremise".equals(type)) {
				return 2;
			} else if("locality".equalsIgnoreCase(type) || "postal_code".equalsIgnoreCase(type)) {
				return 2;
			}
		}
		// Reached when no type is decisive, for example a types list holding only "route".
		return 1;
	}
}
