/*
 * Posts an info map event for the clicked view to the event bus, then records a map-legend
 * analytics event.
 */
package com.aldevex.fragments

import android.view.View
import com.aldevex.analytics.HsAnalytics
import com.aldevex.events.EventBusHelper

internal object InfoClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        EventBusHelper.postEvent(MraMapFragment.MapEvent(v, MraMapFragment.EventType.Info))
        val categories = "map"
        val action = "open map legend"
        HsAnalytics.trackEvent(categories, action)
    }
}
