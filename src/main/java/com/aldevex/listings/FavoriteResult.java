/*
 * Carries the listing id of a finished favorite change; the key and flag are dropped.
 */
package com.aldevex.listings;

public class FavoriteResult {

	private String listingId;

	public FavoriteResult(int listingKey, String listingId, boolean favorite) {
		this.listingId = listingId;
	}

	public String getListingId() {
		return listingId;
	}

}
