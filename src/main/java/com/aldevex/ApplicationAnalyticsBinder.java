package com.aldevex;

import com.aldevex.analytics.HsAnalytics;

/**
 * Binds HsAnalytics to the application instance.
 */

public final class ApplicationAnalyticsBinder {

	/**
	 * Replaces whatever analytics instance the application held; a null argument leaves it unset.
	 */
	public static void bind(BaseApplication app, HsAnalytics hsAnalytics) {
		app.hsAnalytics = hsAnalytics;
	}
}
