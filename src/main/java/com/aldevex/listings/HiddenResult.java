/*
 * Result passed to hidden listeners; its constructor keeps none of its arguments.
 */
package com.aldevex.listings;

public class HiddenResult {

	public HiddenResult(int listingKey, String listingId, boolean hidden) {
	}

}
