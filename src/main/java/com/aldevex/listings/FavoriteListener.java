/*
 * Callbacks that receive the outcome of a favorite add or remove request.
 */
package com.aldevex.listings;

public interface FavoriteListener {

	void onFavoriteSuccess(FavoriteResult result);

	void onFavoriteFailure(Exception ex, String mlsNumber);

}
