package com.aldevex.util;

import android.os.Bundle;

import com.aldevex.config.BrandConfig;
import com.aldevex.search.HomeAnnotation;

import java.util.List;

public class ButtonUtil {

	/**
	 * Each constant carries the Bundle key looked up in a matching entitlement entry.
	 */
	public static enum Type {
		Favorite("canFavorite"),
		Hide("canHide"),
		RequestInfo("canRequestInfo"),
		RequestShowing("canRequestShowing"),
		Share("canShare");

		String matchString;

		Type(String matchString) {
			this.matchString = matchString;
		}
	}

	/**
	 * Shared method to determine whether a given button is allowed to be
	 * displayed or not. For details check BrandConfig.mraPropertyEntitlementsList
	 * @param brandConfig Reference to brand config
	 * @param listing Listing in question
	 * @param type Name of item to check entitlement for
	 * @return True unless an entitlement matching the listing's status disallows the item
	 */
	public static boolean isAllowed(BrandConfig brandConfig, HomeAnnotation listing, Type type) {

		List entitlementList = brandConfig.getParcelableList("mraPropertyEntitlementsList");
		if(entitlementList != null) {

			for(Bundle bundle : (List<Bundle>) entitlementList) {
				String value = bundle.getString("value");

				// The first entry whose value matches the status, ignoring case, decides alone;
				// later entries are never read. If that entry lacks the key, the item is allowed.
				if(value != null && value.equalsIgnoreCase(listing.getPropertyStatus())) {
					return bundle.getBoolean(type.matchString, true);
				}
			}
		}
		// With no entitlement list or no matching entry, every button is allowed.
		return true;
	}
}
