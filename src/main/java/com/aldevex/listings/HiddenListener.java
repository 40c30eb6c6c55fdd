/*
 * Callbacks that receive the outcome of a hide or unhide request.
 */
package com.aldevex.listings;

public interface HiddenListener {

	void onHiddenSuccess(HiddenResult result);

	void onHiddenFailure(Exception ex, String mlsNumber);

}
