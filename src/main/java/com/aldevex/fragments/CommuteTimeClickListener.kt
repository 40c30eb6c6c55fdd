/*
 * Posts each click to the event bus as a commute-time map event carrying the clicked view.
 */
package com.aldevex.fragments

import android.view.View
import com.aldevex.events.EventBusHelper

internal object CommuteTimeClickListener : View.OnClickListener {
    override fun onClick(v: View) = EventBusHelper.postEvent(MraMapFragment.MapEvent(v, MraMapFragment.EventType.CommuteTime))
}
